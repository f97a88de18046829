/*
 * Extends the base result with a list of popups read from the response.
 */
package com.on.api.result;

import com.on.view.GenericPopup;

import java.util.List;

public class LoginDialogsResult extends APIResult {
	public List<GenericPopup> dialogs;
}
