// Stand-in for the Bluetrum FOTA library (com.bluetrum.fota), written from the project's callers: the OTA operations and the listener of their events.
package com.bluetrum.fota.bluetooth;

public interface OtaManager {
    void init();

    void setOtaData(byte[] data);

    void setOtaFirmwareVersion(int version);

    boolean isReadyToUpdate();

    void startOTA();

    interface EventListener {
        void onOtaReady();

        void onOtaStart();

        /** percent of the firmware written, 0..100 */
        void onOtaProgress(int percent);

        void onOtaStop();

        void onOtaOneFinish();

        void onOtaAllFinish();

        void onOtaPause();

        void onOtaContinue();

        void onOtaError(OtaError error);

        void onTWSDisconnected();

        void onReceiveVersion(int version);

        void onReceiveIsTWS(boolean isTws);

        void onReceiveTWSConnected(boolean connected);

        void onReceiveChannel(boolean channel);
    }
}
