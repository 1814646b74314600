package app.ui.list;

import app.data.Row;
import app.sales.query.CustomerGroupDao;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

public class CxCheckSingle implements d_2<Boolean> {
    public final Row emitter;
    public final SaleRowEditor2 owner;

    public CxCheckSingle(SaleRowEditor2 owner, Row emitter) {
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public void a(c_2<Boolean> e) {
        CustomerGroupDao dao = new CustomerGroupDao();
        boolean isCX = dao.hasPriceAccess(owner.getKhda(), owner.product.id);

        // Emits only when the row is still the editor's current row; otherwise nothing is emitted
        // and the stream never completes.
        if (this.emitter == owner.currentRow) {
            emitter.extras.put("isCX", isCX);
            b.a<Boolean> sink = (b.a) e;
            sink.a(isCX);
            sink.c();
        }
    }
}
