/*
 * Captures a product's id, amount, name, spec, unit and quantity at construction. When run, it
 * passes them unchanged to postProductText on the given SaleRowView8, so the call happens on
 * whatever thread executes this Runnable.
 */
package app.ui.list;

import java.math.BigDecimal;
import java.util.UUID;

public final class SubmitRunnable implements java.lang.Runnable {

  private final UUID uuid;
  private final BigDecimal amount;
  private final String name;
  private final String spec;
  private final String unit;
  private final int quantity;
  private final SaleRowView8 service;


  public SubmitRunnable(SaleRowView8 service, UUID uuid, BigDecimal amount, String name, String spec, String unit, int quantity){
    this.service = service;
    this.uuid = uuid;
    this.amount = amount;
    this.name = name;
    this.spec = spec;
    this.unit = unit;
    this.quantity = quantity;
  }

  @Override
  public final void run() {
    service.postProductText(uuid, amount,  name,  spec,  unit,  quantity
    );
  }

}
