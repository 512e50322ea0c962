/*
 * Base for sign-up requests posted to TLApi.SIGNUP_USER. Setters hold optional profile fields, and
 * addFormParams copies only the non-empty ones into the form. Subclasses then call addSignature
 * last. It adds a timestamp and a nonce, then a SHA-256 hex "hash" computed over the sorted,
 * newline-terminated query entries of every field already in the map.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for sign-up requests that return a token; the form is signed with a SHA-256 hash.
 */
public abstract class SignUpRequest extends TokenRequest {
    
    //
    // Members
    //
    
    private String email;
    private String name;
    private String password;
    private String inviteCode;
    /**
     * Sent as its mCode rather than by name.
     */
    private TLUserRole role;
    private String category;
    private String schoolName;
    private String schoolDistrict;
    private String schoolType;
    private String subject;
    private String birthday;
    
    //
    // Construction
    //
    
    public SignUpRequest(ProtocolContext context, TLApiTarget target, String subId) {
        // Goes through TokenRequest's protected constructor, so sign-up targets SIGNUP_USER
        // instead of GET_TOKEN.
        super(context, TLApi.SIGNUP_USER, target, subId);
    }
    
    //
    // Properties
    //
    
    public void setEmail(String email) {
    	this.email = email;
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
    	this.password = password;
    }
    
    public String getInviteCode() {
        return inviteCode;
    }
    
    public void setInviteCode(String inviteCode) {
    	this.inviteCode = inviteCode;
    }
    
    public TLUserRole getRole() {
        return role;
    }
    
    public void setRole(TLUserRole role) {
    	this.role = role;
    }
    
    public void setCategory(String category) {
    	this.category = category;
    }
    
    public void setSchoolName(String schoolName) {
    	this.schoolName = schoolName;
    }
    
    public void setSchoolDistrict(String schoolDistrict) {
    	this.schoolDistrict = schoolDistrict;
    }
    
    public void setSchoolType(String schoolType) {
    	this.schoolType = schoolType;
    }
    
    public void setSubject(String subject) {
    	this.subject = subject;
    }
    
    public void setBirthday(String birthday) {
    	this.birthday = birthday;
    }
    
    //
    // TokenRequest
    //
    
    @Override
    protected void addFormParams(LinkedHashMap<String, Object> map) {
        
        // Each field is added only when CommonUtils.isEmpty rejects it as empty, so unset fields
        // are absent from both the form and the signed text.
        if (!CommonUtils.isEmpty(email)) {
            map.put("email", email);
        }
        if (!CommonUtils.isEmpty(name)) {
            map.put("name", name);
        }
        if (!CommonUtils.isEmpty(password)) {
            map.put("password", password);
        }
        if (!CommonUtils.isEmpty(inviteCode)) {
            map.put("invitecode", inviteCode);
        }
        // A role whose code is null is left out.
        if ((role != null) && (role.mCode != null)) {
            map.put("roles", role.mCode);
        }
        if (!CommonUtils.isEmpty(category)) {
            map.put("category", category);
        }
        if (!CommonUtils.isEmpty(schoolName)) {
            map.put("schoolname", schoolName);
        }
        if (!CommonUtils.isEmpty(schoolDistrict)) {
            map.put("schooldistrict", schoolDistrict);
        }
        if (!CommonUtils.isEmpty(schoolType)) {
            map.put("schooltype", schoolType);
        }
        if (!CommonUtils.isEmpty(subject)) {
            map.put("subject", subject);
        }
        if (!CommonUtils.isEmpty(birthday)) {
            map.put("birthday", birthday);
        }
    }
    
    protected final void addSignature(LinkedHashMap<String, Object> map) {
        // The clock is read once, so the timestamp and nonce below come from the same instant.
        final long timestamp = System.currentTimeMillis();
        // Whole seconds via integer division, e.g. 1234567 ms gives "1234".
        map.put("timestamp", Long.toString(timestamp / 1000L));
        // The nonce is this object's hashCode followed by the millisecond time, e.g. hashCode 42
        // at 1234567 ms gives "421234567".
        map.put("nonce", Integer.toString(hashCode()) + Long.toString(timestamp));
        
        // Timestamp and nonce are already in the map, so they are part of the hashed text.
        ArrayList<String> entries = new ArrayList<String>(map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            StringBuilder entryText = new StringBuilder();
            // Only entries for which appendQueryEntry returns true are signed; each ends with
            // '\n', including the last one.
            if (UrlBuilder.appendQueryEntry(entryText, entry, false)) {
                entryText.append('\n');
                entries.add(entryText.toString());
            }
        }
        // Sorting by the full entry text makes the signature independent of insertion order.
        Collections.sort(entries);
        
        StringBuilder allText = new StringBuilder();
        for (String entry : entries) {
            allText.append(entry);
        }
        String sumable = allText.toString();
        
        byte[] sumableData;
        try {
            sumableData = sumable.getBytes("UTF-8");
        } catch (UnsupportedEncodingException x) {
            // On failure the error is reported and no "hash" is added, though timestamp and nonce
            // remain in the map.
            context.error("TLApiRequestGetTokenBySignUpBase::completePostData: getBytes failed", x);
            return;
        }
        
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException x) {
            context.error("TLApiRequestGetTokenBySignUpBase::completePostData: getInstance failed", x);
            return;
        }
        // A SHA-256 digest is 32 bytes, which is 64 hex digits when padded.
        byte[] signatureData = sha256.digest(sumableData);
        
        // Signum 1 reads the bytes as unsigned; toString(16) gives lowercase hex without leading
        // zeros, so the result can be shorter than 64 characters.
        String signature = new BigInteger(1, signatureData).toString(16);
        if (signature.length() < 64) {
            String padding = "0000000000000000000000000000000000000000000000000000000000000000";
            // Left-pads with zeros to exactly 64, e.g. a 62-character value gets two leading
            // zeros.
            signature = padding.substring(0, (64 - signature.length())) + signature;
        }
        
        // Added after hashing, so the hash is not part of its own input.
        map.put("hash", signature);
    }
}
