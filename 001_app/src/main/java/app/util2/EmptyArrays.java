package app.util2;

/** 定义的空数组 */
public class EmptyArrays {

	/** 空 Object 数组 */
	public static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * Shared zero-length Integer array. Being empty, it can be reused without copying.
	 */
	public static final Integer[] EMPTY_INTEGERS = new Integer[0];

}
