/*
 * Holds a protobuf-nano message for a Widevine CENC header whose seven fields are encoded to and
 * decoded from the protobuf wire format. clear() sets every field to its default, and writeTo()
 * and computeSerializedSize() both skip fields holding those defaults, so the two must stay in
 * step or the precomputed size will not match the bytes written. mergeFrom() reads tags until the
 * input ends, and parseFrom() runs it on a fresh instance.
 */
package com.branovex.android.drm;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

public interface WidevineHeader {

    final class WidevineCencHeader extends MessageNano {
        /**
         * Only these two values are accepted for algorithm when parsing; mergeFrom drops any other
         * number.
         */
        public static final int UNENCRYPTED = 0;
        public static final int AESCTR = 1;

        private static volatile WidevineCencHeader[] _emptyArray;
        public static WidevineCencHeader[] emptyArray() {
            // Double-checked lazy creation: the volatile field and the shared nano lock ensure a
            // single zero-length array is published and then reused by all callers.
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new WidevineCencHeader[0];
                    }
                }
            }
            return _emptyArray;
        }

        // optional int32 algorithm = 1;
        public int algorithm;
        // repeated bytes key_id = 2;
        public byte[][] keyId;
        // optional string provider = 3;
        public String provider;
        // optional bytes content_id = 4;
        public byte[] contentId;
        // optional string track_type = 5;
        public String trackType;
        // optional string policy = 6;
        public String policy;
        // optional uint32 crypto_period_index = 7;
        public int cryptoPeriodIndex;

        public WidevineCencHeader() {
            // Starts from defaults rather than Java nulls, since writeTo calls equals on the
            // string fields and compares contentId.
            clear();
        }

        public WidevineCencHeader clear() {
            algorithm = 0;
            keyId = WireFormatNano.EMPTY_BYTES_ARRAY;
            provider = "";
            contentId = WireFormatNano.EMPTY_BYTES;
            trackType = "";
            policy = "";
            cryptoPeriodIndex = 0;
            // -1 marks the cached serialized size as not yet computed, so the next size query
            // recomputes it for the cleared fields.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Default-valued fields are left out of the output, so a zero algorithm or index reads
            // back the same as an absent one.
            if (this.algorithm != 0) {
                output.writeInt32(1, this.algorithm);
            }
            if (this.keyId != null && this.keyId.length > 0) {
                for (int i = 0; i < this.keyId.length; i++) {
                    byte[] element = this.keyId[i];
                    // Null entries are skipped here and in computeSerializedSize, so the bytes
                    // written and the size computed agree.
                    if (element != null) {
                        output.writeBytes(2, element);
                    }
                }
            }
            // provider, trackType and policy must stay non-null, because equals is called on them
            // directly.
            if (!this.provider.equals("")) {
                output.writeString(3, this.provider);
            }
            if (!Arrays.equals(this.contentId, WireFormatNano.EMPTY_BYTES)) {
                output.writeBytes(4, this.contentId);
            }
            if (!this.trackType.equals("")) {
                output.writeString(5, this.trackType);
            }
            if (!this.policy.equals("")) {
                output.writeString(6, this.policy);
            }
            if (this.cryptoPeriodIndex != 0) {
                output.writeUInt32(7, this.cryptoPeriodIndex);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the base class size so that whatever super.writeTo emits is counted as
            // well.
            int size = super.computeSerializedSize();
            if (this.algorithm != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(1, this.algorithm);
            }
            if (this.keyId != null && this.keyId.length > 0) {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < this.keyId.length; i++) {
                    byte[] element = this.keyId[i];
                    if (element != null) {
                        dataCount++;
                        dataSize += CodedOutputByteBufferNano
                                .computeBytesSizeNoTag(element);
                    }
                }
                size += dataSize;
                // Each key id costs one tag byte, since tag 18 fits in a single varint byte, on
                // top of its length prefix and data. For two 16-byte ids each is 1 length byte
                // plus 16 = 17, so dataSize is 34 and size grows by 34 + 2 = 36.
                size += 1 * dataCount;
            }
            if (!this.provider.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(3, this.provider);
            }
            if (!Arrays.equals(this.contentId, WireFormatNano.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano
                        .computeBytesSize(4, this.contentId);
            }
            if (!this.trackType.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(5, this.trackType);
            }
            if (!this.policy.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(6, this.policy);
            }
            if (this.cryptoPeriodIndex != 0) {
                size += CodedOutputByteBufferNano
                        .computeUInt32Size(7, this.cryptoPeriodIndex);
            }
            return size;
        }

        @Override
        public WidevineCencHeader mergeFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                // readTag returns 0 at end of input. Each tag is the field number shifted left by
                // three plus the wire type: 8 is field 1 as varint, 18 is field 2
                // length-delimited, 26 to 50 are fields 3 to 6, 56 is field 7 as varint.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unrecognized tags are skipped; parseUnknownField returns false for an
                        // end-group tag, which also ends this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        int value = input.readInt32();
                        // A value other than UNENCRYPTED or AESCTR is read and dropped, leaving
                        // algorithm as it was.
                        switch (value) {
                            case UNENCRYPTED:
                            case AESCTR:
                                this.algorithm = value;
                                break;
                        }
                        break;
                    }
                    case 18: {
                        // Counts how many tag-18 entries follow in a row, starting with the
                        // current one, then rewinds, so the array is grown once for the whole run.
                        int arrayLength =
                                WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        // New ids are appended after any already present, so merging several
                        // inputs accumulates key ids instead of replacing them.
                        int i = this.keyId == null ? 0 : this.keyId.length;
                        byte[][] newArray = new byte[i + arrayLength][];
                        if (i != 0) {
                            System.arraycopy(this.keyId, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readBytes();
                            // Consumes the tag-18 of the next entry in the run; the count
                            // guarantees it is there.
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = input.readBytes();
                        this.keyId = newArray;
                        break;
                    }
                    case 26: {
                        // A repeated occurrence of a singular field overwrites the earlier value.
                        this.provider = input.readString();
                        break;
                    }
                    case 34: {
                        this.contentId = input.readBytes();
                        break;
                    }
                    case 42: {
                        this.trackType = input.readString();
                        break;
                    }
                    case 50: {
                        this.policy = input.readString();
                        break;
                    }
                    case 56: {
                        // The uint32 is kept in a Java int, so values above 2^31 - 1 read back as
                        // negative.
                        this.cryptoPeriodIndex = input.readUInt32();
                        break;
                    }
                }
            }
        }

        public static WidevineCencHeader parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Malformed bytes surface as InvalidProtocolBufferNanoException instead of a returned
            // message.
            return MessageNano.mergeFrom(new WidevineCencHeader(), data);
        }

        public static WidevineCencHeader parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new WidevineCencHeader().mergeFrom(input);
        }
    }
}
