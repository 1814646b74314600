/*
 * Rx observer that passes each emitted value, cast to String, to StockFragment.sendResultMessage
 * together with the file name given at construction. Completion, errors and subscription get no
 * handling.
 */
package app.customer.ui;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class FileSaveObserver implements Observer
{

    public final StockFragment owner;
    public final String fileName;

    @Override
    public void onComplete()
    {

    }

    @Override
    public void onNext(Object o)
    {
        String str = (String) o;
        owner.sendResultMessage(str, fileName);
    }


    @Override
    public void onError(Throwable e)
    {

    }

    public FileSaveObserver(StockFragment owner, String fileName)
    {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public void onSubscribe(Disposable d)
    {

    }
}
