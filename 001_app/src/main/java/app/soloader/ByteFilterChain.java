/*
 * Converts a byte array by running the wrapped filter's preprocess step, when one is set, and then
 * the current filter's process step.
 */
package app.soloader;

/**
 * 转化器
 */
public final class ByteFilterChain extends FilterBase {
    public ByteFilter filter = new PassThroughFilter();

    public ByteFilterChain(FilterBase next) {
        super(next);
    }

    @Override
    public final byte[] convert(byte[] data) {
        byte[] res = data;
        ByteFilter filter = this.filter;
        ByteFilter type2filter = filter.wrapped;
        if (type2filter != null) {
            res = type2filter.preprocess(res);
        }
        return filter.process(res);
    }
}
