/*
 * Captures a product's id, price, name, code, unit and stock in final fields, then hands them to
 * SaleRowView5.postPriceText when run, so the call can be queued, for example on a handler or
 * executor.
 */
package app.ui.list;

import java.math.BigDecimal;
import java.util.UUID;

public final class SaveRecordTask2 implements Runnable {
	  private final SaleRowView5  service;
	  
	  private final UUID id; 
	  
	  private final BigDecimal price;
	  
	  private final String name;
	  
	  private final String code;
	  
	  private final String unit;
	  
	  private final int stock;

	  public SaveRecordTask2(SaleRowView5 service, UUID id, BigDecimal price, String name, String code, String unit, int stock) {
	    this.service = service;
	    this.id = id;
	    this.price = price;
	    this.name = name;
	    this.code = code;
	    this.unit = unit;
	    this.stock = stock;
	  }

	  @Override
	  public final void run() {
	    // The values are the ones given to the constructor. Later changes to the caller's
	    // variables do not reach this call.
	    service.postPriceText(id,price,name,code,unit,stock);
	  }
}
