/*
 * Stand-in for the card reader SDK's EMV kernel interface (the SDK is not served by any
 * registry); see EMVProcessor.
 */
package com.datecs.audioreaderemv.backend;

/**
 * The steps of an EMV transaction that the kernel hands to the application. Data in and out is
 * BER-TLV.
 */
public interface EMVProcessorCallback {

    byte[] onCardHolderSelectionRequest(byte[] data);

    byte[] onPanCheckingRequest(byte[] data);

    byte[] onOnlineProcessingRequest(byte[] data);

    void onConfirmOrReverseOnlineRequest(byte[] data);
}
