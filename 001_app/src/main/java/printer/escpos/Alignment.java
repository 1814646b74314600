package printer.escpos;

/**
 * NONE makes printBitmap use the caller's width argument as the left margin.
 */
public enum Alignment{
    START,//左对齐
    CENTER,//居中
    END,//右对齐
    NONE
}
