package app.soloader;

/**
 * A filter may point at a parent. setValue, setFlag and getLimit forward to it by default, and the
 * chain ends at a null parent.
 */
public abstract class ChainedFilter {
    public ChainedFilter parent;

    public ChainedFilter() { }

    public ChainedFilter(ChainedFilter parent) {
        this.parent = parent;
    }

    /**
     * 当前 filter 是否准备就绪
     * @return 返回当前 filter 是否准备就绪
     */
    public abstract boolean isReady();

    /**
     * 设置值，默认传递给父 filter
     * @param value int 值
     */
    public void setValue(int value) {
        if (this.parent != null)
            this.parent.setValue(value);
    }

    /**
     * 设置 flag ，默认传递给父 filter
     * @param flag boolean 值
     */
    public void setFlag(boolean flag) {
        if (this.parent != null)
            this.parent.setFlag(flag);
    }

    /**
     * 获取接受数据限制，默认获取的是父方法的限制与 {@link Integer#MAX_VALUE} 的最小值
     * @return 返回一个允许的可接受的参数的最高值
     */
    public int getLimit() {
        int limit = Integer.MAX_VALUE;
        if (this.parent != null)
            limit = Math.min(limit, this.parent.getLimit());
        return limit;
    }

    /**
     * 是否都准备好了，即当前 filter 和所有父 filter 是否准备就绪
     *
     * @return 如果准备就绪则返回 true
     */
    public final boolean isAllReady() {
        // Ancestors are checked first, starting from the root. This filter's isReady runs only if
        // all of them are ready.
        boolean parentNotReady = this.parent != null ? !this.parent.isAllReady() : false;
        if (parentNotReady) return false;
        return this.isReady();
    }
}
