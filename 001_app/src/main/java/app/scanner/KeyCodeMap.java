/*
 * Maps integer codes to named keys. Each constant registers itself in a shared HashMap as it is
 * built, and fromCode returns Unknown for codes with no entry.
 */
package app.scanner;

import java.util.HashMap;

//定义扫描键信号的枚举类，采用键值对表现所有对应的键对应的值
public enum KeyCodeMap {
    NumPad0(7),
    NumPad1(8),
    NumPad2(9),
    NumPad3(10),
    NumPad4(11),
    NumPad5(12),
    NumPad6(13),
    NumPad7(14),
    NumPad8(15),
    NumPad9(16),
    Fn1(131),
    Fn2(132),
    Fn3(133),
    Fn4(134),
    Fn5(135),
    Fn6(136),
    Fn7(137),
    Fn8(138),
    Fn9(139),
    Fn0(140),
    FnMultiply(155),
    Fn(60),
    Shift(59),
    Capital(20),
    Backspace(4),
    Tab(61),
    Enter(66),
    ESC(111),
    Left(21),
    Right(22),
    Up(19),
    /**
     * Shares code 20 with Capital and is registered later, so it replaces Capital in the map and
     * fromCode(20) returns Down.
     */
    Down(20),
    Multiply(17),
    Subtract(18),
    Camera(27),
    Scanner(125),
    Rfid(123),
    Soft1(1),
    Soft2(2),
    Unknown(-1);
    public int code;

    /**
     * Has no initializer, so static initialization does not reset the map filled while the
     * constants were built; getKeyMap creates it on first use.
     */
    public static HashMap<Integer,KeyCodeMap> keyMap;
    synchronized public static HashMap<Integer,KeyCodeMap> getKeyMap() {
        if(keyMap==null) {
            keyMap = new HashMap<Integer,KeyCodeMap>();
        }
        return keyMap;
    }

    KeyCodeMap(int code) {
        this.code = code;
        getKeyMap().put(code,this);
    }
    public static KeyCodeMap fromCode(int code){
        return getKeyMap().containsKey(code) ? getKeyMap().get(code): Unknown;
    }


}
