package app.customer.ui;

import g.a.f_2;
import g.a.i.b;

public class FileSaveObserver implements f_2
{

    public final StockFragment owner;
    public final String fileName;

    @Override
    public void a()
    {

    }

    @Override
    public void b(Object o)
    {
        String str = (String) o;
        owner.sendResultMessage(str, fileName);
    }


    @Override
    public void a(Throwable e)
    {

    }

    public FileSaveObserver(StockFragment owner, String fileName)
    {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public void a(b d)
    {

    }
}
