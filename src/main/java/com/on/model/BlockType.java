/*
 * Purchasable block shown through Billing, with optional callbacks for success or failure.
 */
package com.on.model;

import com.on.activities.BaseActivity;
import com.on.android.Billing;

import java.io.Serializable;

public class BlockType implements Serializable {
  public String type;
  public String product;
  public int cost;
  public String title_billing;
  public String description_billing;
  public String title_popup;
  public String description_popup;
  public String button_accept;
  public String button_cancel;
  
  /**
   * Marked transient, so these callbacks are dropped on serialization; a restored copy runs
   * nothing in success or failed.
   */
  transient public Runnable successRunnable;
  transient public Runnable failureRunnable;
  
  public void show(BaseActivity context) {
    Billing.showBlock(context, this);
  }
  
  public void success() {
    if(successRunnable != null) successRunnable.run();
  }

  public void failed() {
    if(failureRunnable != null) failureRunnable.run();
  }
}
