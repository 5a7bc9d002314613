/*
 * Holds a response's numeric status code; only zero counts as success.
 */
package app.response;

import com.google.gson.annotations.SerializedName;

public class ApiStatus {
    @SerializedName(value = "code")
    public int code;

    public boolean isSuccess(){
        return code == 0;
    }
}
