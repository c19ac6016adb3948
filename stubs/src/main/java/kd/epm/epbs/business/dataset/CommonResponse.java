package kd.epm.epbs.business.dataset;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Stand-in for the base library's service response {status, message, data}; unknown properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonResponse<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
