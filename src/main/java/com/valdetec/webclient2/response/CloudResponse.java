/*
 * Generic wrapper pairing a success flag with a typed payload, with value equality over both
 * fields.
 */
package com.valdetec.webclient2.response;

public class CloudResponse<TResponse> {
    private boolean success;
    private TResponse response;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public TResponse getResponse() {
        return response;
    }

    public void setResponse(TResponse response) {
        this.response = response;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudResponse<?> that = (CloudResponse<?>) o;

        if (success != that.success) return false;
        // Both payloads null counts as equal; otherwise the payload's own equals decides.
        return response != null ? response.equals(that.response) : that.response == null;

    }

    @Override
    public int hashCode() {
        // The hash starts at 1 or 0 from the flag and folds in the payload hash, which is 0 when
        // the payload is null, so success with a null payload hashes to 31.
        int result = (success ? 1 : 0);
        result = 31 * result + (response != null ? response.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CloudResponse{" +
                "success=" + success +
                ", response=" + response +
                '}';
    }
}
