/*
 * Pairs a Message with a method string, using no Jackson annotations.
 */
package com.lordalor.models;

public class MessageResponse {

    public Message message;

    public String method;

}
