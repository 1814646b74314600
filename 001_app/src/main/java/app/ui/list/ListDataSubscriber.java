package app.ui.list;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

/**
 * Receives a loaded Table and pushes it into the owner's adapter; subscription, error and
 * completion callbacks do nothing.
 */
public class ListDataSubscriber implements f_2 {

    public final InspectionItemView2 owner;

    @Override
    public void a(b a) {

    }

    @Override
    public void b(Object data) {
        Table table = (Table) data;
        // The table is set before setItems so the adapter already holds the table that owns the
        // rows it is given.
        owner.adapter.data = table;
        owner.adapter.setItems(table.rows);
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }

    public ListDataSubscriber(InspectionItemView2 owner) {
        this.owner = owner;
    }
}
