/*
 * Sends an order's product lines to the PZT service when an RxJava observable is subscribed,
 * emitting the service reply or an error. A row of the presenter's result set becomes a detail
 * only if its product is flagged pendingReview. Quantity and price come either from the row or
 * from the current account's PZT config. An empty detail list, a null reply and a non-zero reply
 * code each end the stream with onError instead of onNext.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.bean.PZTOrderDetail;

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.net.Settings2;
import app.sales.CompanyProfile;
import app.sales.PztOrderSubmitter;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.math.BigDecimal;

public class OrderSyncSubscriber implements ObservableOnSubscribe<Settings2> {
    public final RedFlushFragment2 presenter;

    public OrderSyncSubscriber(RedFlushFragment2 presenter) {
        this.presenter = presenter;
    }

    @Override
    public void subscribe(ObservableEmitter<Settings2> emitter) {

        PztOrderSubmitter pztOrderSubmitter = new PztOrderSubmitter();
        CompanyProfile companyProfile = CompanyProfile.findById(UserSession.currentAccountId);
        for (Row row : presenter.resultSet.rows) {
            ProductInfo product = new ProductInfo(row.getUuid(row.table.getFieldIndex("cpid")));
            if (!product.pendingReview) {
                continue;
            }

            PZTOrderDetail detail = new PZTOrderDetail();
            // Only the first comma-separated barcode is sent. The -1 limit keeps empty fields, so
            // an empty barcode gives an empty code rather than an index error.
            detail.setProcode(product.barcode.split(",", -1)[0]);
            detail.setProname(product.productName);
            detail.setProSpec(product.spec);
            detail.setValiddate(product.packSize);
            detail.setProUnit(product.smallUnit);
            detail.setProIpc(row.getDate(row.table.getFieldIndex("dyyscrq")));
            // Config type 2 replaces the row's sl quantity with the fixed quantityRate. Any other
            // type keeps the row value, and price follows the same rule below with priceType and
            // priceAdjust.
            if (companyProfile.getPztConfig().quantityType == 2) {
                detail.setProCount(companyProfile.getPztConfig().quantityRate);
            } else {
                detail.setProCount(row.getInt(row.table.getFieldIndex("sl")));
            }
            if (companyProfile.getPztConfig().priceType == 2) {
                detail.setPrice(companyProfile.getPztConfig().priceAdjust);
            } else {
                detail.setPrice(row.getDecimal(row.table.getFieldIndex("dj"), -1));
            }
            // The line total is price times count, e.g. price 2.50 and count 4 give 10.00.
            detail.setTotal(detail.getPrice().multiply(new BigDecimal("" + detail.getProCount())));
            pztOrderSubmitter.details.add(detail);
        }
        if (pztOrderSubmitter.details.size() <= 0) {
            emitter.onError(new Throwable(presenter.getResources().getString(R.string.pzt_order_not_sync_no_cpmx)));
            return;
        }
        pztOrderSubmitter.token = companyProfile.getPztConfig().token;
        pztOrderSubmitter.entityCode = presenter.customer.code;
        Settings2 set = pztOrderSubmitter.submit(presenter.orderId);
        if (set == null) {
            emitter.onError(new Throwable("同步失败！"));
            return;
        }
        if (set.code != 0) {
            emitter.onError(new Throwable("同步到票证通失败：" + set.name));
            return;
        }
        emitter.onNext(set);
        emitter.onComplete();
    }
}
