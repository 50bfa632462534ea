/*
 * Single-method callback that hands over a characteristic together with a byte array value.
 */
package com.zalvivan.android.hs2btlib.core.nativeapi.manager;

import com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic;

public interface ICharacteristicNotificationListener {

    public void onChanged(BleCharacteristic characteristic, byte[] value);
}
