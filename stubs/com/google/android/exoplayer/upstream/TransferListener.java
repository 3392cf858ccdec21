// Stand-in for the ExoPlayer 1.x API: told about the transfers of a data source.
package com.google.android.exoplayer.upstream;

public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
