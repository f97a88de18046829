/*
 * Holds account profile fields read from a response; once loading ends, it splits birthday into
 * numeric year, month and day, then stores itself in Conf.currentUserAccountInfo.
 */
package com.on.api.result;

import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.model.BlockType;
import com.on.model.Interest;

import java.util.ArrayList;
import java.util.List;

public class AccountInfoResult extends APIResult {

	/**
	 * "date_format": "Y-m-d",
	 */
	public String birthday;
	
	public Configuration.StealthType visit_type;
	public BlockType visit_type_block;
	
	public String height;
	
	public String url;
	public String bio;
	
	public Configuration.Gender gender;
	public String profession;
	public String race;
	public String body_type;
	public String orientation;
	public String marital_status;
	public String religion;
	
	public String search_age_min;
	public String search_age_max;
	public Configuration.YesNo search_social;
	
	public List<Interest> interests;
	
	public ArrayList<String> search_countries;
	
	public int birthYear; 
	public int birthMonth;
	public int birthDay;
	
	public int messaging_pic_only;
	public int messaging_has_interacted;
	
	public BlockType visitor_block;
	
	@Override
	public void finishedLoading() {
		super.finishedLoading();
		
		try {
			// For "1990-04-15" this gives birthYear 1990, birthMonth 4 and birthDay 15; a null or
			// empty birthday, or one without exactly three parts, leaves all three at 0.
			if(birthday != null && birthday.length() > 0) {
				String[] parts = birthday.split("-");
				if(parts.length == 3) {
					birthYear = Integer.parseInt(parts[0]);
					birthMonth = Integer.parseInt(parts[1]);
					birthDay = Integer.parseInt(parts[2]);
				}
			}
			
			// A non-numeric date part throws before this line, so the object is not stored and the
			// exception is only printed.
			Conf.currentUserAccountInfo = this;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
