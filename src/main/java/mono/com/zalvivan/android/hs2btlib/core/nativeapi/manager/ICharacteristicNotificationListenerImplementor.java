/*
 * Passes characteristic notifications to managed code: onChanged hands its characteristic and byte
 * array straight to the native n_onChanged. The static initializer registers that method before
 * any instance is built, and refList keeps objects reachable for the managed peer.
 */
package mono.com.zalvivan.android.hs2btlib.core.nativeapi.manager;

public class ICharacteristicNotificationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.nativeapi.manager.ICharacteristicNotificationListener
{
	public static final String __md_methods;
	static {
		// A single entry, for n_onChanged, whose JNI signature takes a characteristic and a byte
		// array and returns void, matching the native declaration below.
		__md_methods = 
			"n_onChanged:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleCharacteristic;[B)V:GetOnChanged_Lcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleCharacteristic_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.ICharacteristicNotificationListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.ICharacteristicNotificationListenerImplementor, HS2BTLib", ICharacteristicNotificationListenerImplementor.class, __md_methods);
	}


	public ICharacteristicNotificationListenerImplementor ()
	{
		super ();
		// Activation runs only for exact instances of this class.
		if (getClass () == ICharacteristicNotificationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.ICharacteristicNotificationListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onChanged (com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p0, byte[] p1)
	{
		n_onChanged (p0, p1);
	}

	private native void n_onChanged (com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p0, byte[] p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
