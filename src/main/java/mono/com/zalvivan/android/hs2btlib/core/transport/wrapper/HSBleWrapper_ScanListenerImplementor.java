/*
 * Delivers scan events from Java to a managed listener in the Mono runtime. After the class-load
 * registration and the creation of the peer, each found device, scan error and stop event is
 * forwarded unchanged to its native method.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_ScanListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.ScanListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The stop entry uses ()V, meaning no arguments and no result; the other two take one
		// object each.
		__md_methods = 
			"n_onDeviceFound:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnDeviceFound_Lcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IScanListenerInvoker, HS2BTLib\n" +
			"n_onError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetOnError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IScanListenerInvoker, HS2BTLib\n" +
			"n_onStop:()V:GetOnStopHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IScanListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IScanListenerImplementor, HS2BTLib", HSBleWrapper_ScanListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_ScanListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates a managed peer here; a subclass instance
		// skips this call.
		if (getClass () == HSBleWrapper_ScanListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IScanListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Takes the BleDevice type, whereas the other listeners in this package pass HSBleDevice.
	 */
	public void onDeviceFound (com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p0)
	{
		n_onDeviceFound (p0);
	}

	private native void n_onDeviceFound (com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p0);


	public void onError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);


	public void onStop ()
	{
		n_onStop ();
	}

	private native void n_onStop ();

	/**
	 * Created lazily on the first add; entries stay until monodroidClearReferences runs.
	 */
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
