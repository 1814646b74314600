/*
 * Holds a serializable settings record; the String constructor parses JSON through
 * JsonUtil.parseResult and copies all six fields from the parsed object, while the empty
 * constructor keeps the defaults.
 */
package app.net;

import app.data.ResultSet;

import d.t.JsonUtil;

import java.io.Serializable;

public class Settings2 implements Serializable {

    public int code = 0;
    public String name = "";
    public String remark = "";
    public ResultSet source = null;
    public String token = "";
    public boolean enabled = false;

    public Settings2(String value){
        Settings2 member = JsonUtil.parseResult(value);

        code = member.code;
        name = member.name;
        source = member.source;
        remark = member.remark;
        token = member.token;
        enabled = member.enabled;
    }

    public Settings2(){

    }

}
