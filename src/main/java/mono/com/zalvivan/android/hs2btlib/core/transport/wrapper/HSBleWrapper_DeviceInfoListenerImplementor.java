/*
 * Passes device information results from Java to a managed listener through the Mono runtime. The
 * static block registers three native methods once, and the constructor creates the managed peer
 * for a plain instance. Each callback forwards its arguments untouched. A found result, a
 * not-found result or an error each reach their own managed handler.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_DeviceInfoListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.DeviceInfoListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// In these signatures [B is a byte array; the found callback takes the device followed by
		// three such arrays.
		__md_methods = 
			"n_onDeviceInfoError:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetOnDeviceInfoError_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IDeviceInfoListenerInvoker, HS2BTLib\n" +
			"n_onDeviceInfoFound:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;[B[B[B)V:GetOnDeviceInfoFound_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_arrayBarrayBarrayBHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IDeviceInfoListenerInvoker, HS2BTLib\n" +
			"n_onDeviceInfoNotFound:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnDeviceInfoNotFound_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IDeviceInfoListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IDeviceInfoListenerImplementor, HS2BTLib", HSBleWrapper_DeviceInfoListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_DeviceInfoListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates a managed peer here; a subclass instance
		// skips this call.
		if (getClass () == HSBleWrapper_DeviceInfoListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IDeviceInfoListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onDeviceInfoError (com.zalvivan.android.hs2btlib.common.HSBleDevice p0, com.zalvivan.android.hs2btlib.core.transport.model.HSError p1)
	{
		n_onDeviceInfoError (p0, p1);
	}

	private native void n_onDeviceInfoError (com.zalvivan.android.hs2btlib.common.HSBleDevice p0, com.zalvivan.android.hs2btlib.core.transport.model.HSError p1);


	/**
	 * Delivers the device together with three byte arrays. Null or empty arrays are not checked
	 * and go across exactly as given, with no copy made here.
	 */
	public void onDeviceInfoFound (com.zalvivan.android.hs2btlib.common.HSBleDevice p0, byte[] p1, byte[] p2, byte[] p3)
	{
		n_onDeviceInfoFound (p0, p1, p2, p3);
	}

	private native void n_onDeviceInfoFound (com.zalvivan.android.hs2btlib.common.HSBleDevice p0, byte[] p1, byte[] p2, byte[] p3);


	public void onDeviceInfoNotFound (com.zalvivan.android.hs2btlib.common.HSBleDevice p0)
	{
		n_onDeviceInfoNotFound (p0);
	}

	private native void n_onDeviceInfoNotFound (com.zalvivan.android.hs2btlib.common.HSBleDevice p0);

	/**
	 * Objects held here stay reachable from Java until monodroidClearReferences empties the list.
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
