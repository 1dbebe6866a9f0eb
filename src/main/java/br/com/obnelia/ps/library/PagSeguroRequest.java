/*
 * Fluent holder of a payment request. Each setter returns this so calls chain, addItem appends to
 * the cart, and setSteps replaces the optional steps. It becomes a Parcelable by writing itself as
 * one Serializable, so every field, the ItemVO and StepInfo lists included, must stay
 * serializable.
 */
package br.com.obnelia.ps.library;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.obnelia.ps.library.api.vo.ItemVO;
import br.com.obnelia.ps.library.config.vo.StepInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the host asks to be paid: who is authenticated, the seller, the cart and the optional
 * steps (CVV, CPF, EMAIL, PHONENUMBER) that the checkout asks for.
 */
public class PagSeguroRequest implements Parcelable, Serializable {

    public enum AuthType { APP, SELLER }

    private AuthType authType;
    private String appId;
    private String appKey;
    private String authToken;
    private String email;
    private String vendorEmail;
    private String referenceCode;
    /**
     * Starts empty and is never null. addItem appends in call order and keeps duplicates.
     */
    private ArrayList<ItemVO> items = new ArrayList<ItemVO>();
    /**
     * Starts empty, so asks is false for every step until setSteps is called.
     */
    private ArrayList<StepInfo> steps = new ArrayList<StepInfo>();

    public AuthType getAuthType() {
        return authType;
    }

    public PagSeguroRequest setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public PagSeguroRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public PagSeguroRequest setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public String getAuthToken() {
        return authToken;
    }

    public PagSeguroRequest setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }

    /** @return the seller's e-mail, for SELLER authentication */
    public String getEmail() {
        return email;
    }

    public PagSeguroRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getVendorEmail() {
        return vendorEmail;
    }

    public PagSeguroRequest setVendorEmail(String vendorEmail) {
        this.vendorEmail = vendorEmail;
        return this;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public PagSeguroRequest setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
        return this;
    }

    /**
     * Returns the list itself, so changes a caller makes to it change the request.
     */
    public List<ItemVO> getItems() {
        return items;
    }

    public PagSeguroRequest addItem(ItemVO item) {
        items.add(item);
        return this;
    }

    /** @return true when the checkout asks for this optional step */
    public boolean asks(StepInfo step) {
        // Uses List.contains, so listing a step twice makes no difference. NAME, CARD and
        // EXPIRATION need not be listed, because Checkout keeps them regardless.
        return steps.contains(step);
    }

    public PagSeguroRequest setSteps(StepInfo... steps) {
        // Copied into a new ArrayList because Arrays.asList is a fixed-size view backed by the
        // caller's array. Calling with no arguments clears every optional step.
        this.steps = new ArrayList<StepInfo>(Arrays.asList(steps));
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes into the parcel as one serialized value, and CREATOR reads it back
        // the same way. A new field needs no parcel code, but it must be serializable.
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<PagSeguroRequest> CREATOR = new Parcelable.Creator<PagSeguroRequest>() {
        @Override
        public PagSeguroRequest createFromParcel(Parcel in) {
            return (PagSeguroRequest) in.readSerializable();
        }

        @Override
        public PagSeguroRequest[] newArray(int size) {
            return new PagSeguroRequest[size];
        }
    };
}
