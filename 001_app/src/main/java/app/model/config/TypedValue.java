/*
 * Pairs a type code, defaulting to "0", with a text value; Gson uses the keys type and value.
 */
package app.model.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TypedValue implements Serializable {
    @SerializedName("type") public String type = "0";
    @SerializedName("value") public String value = "";
}
