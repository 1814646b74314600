package app.main.client.adapter.listing.item;

/**
 * 列表项事件的接收者类型。
 */
public final class ItemListener {
    private ItemListener() {
    }

    /** 列表项事件的接收者 */
    public interface Listener {
    }
}
