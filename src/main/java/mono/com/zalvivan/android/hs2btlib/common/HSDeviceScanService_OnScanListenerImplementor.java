/*
 * Lets Java code that expects a scan listener deliver its callbacks to a managed .NET object
 * through the Mono runtime. Loading the class registers four native callback methods with
 * mono.android.Runtime, and construction binds the instance to its managed peer. Each public
 * listener method passes its argument unchanged to the matching native method.
 */
package mono.com.zalvivan.android.hs2btlib.common;

public class HSDeviceScanService_OnScanListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.common.HSDeviceScanService.OnScanListener
{
	/**
	 * Holds one newline-terminated entry per native method, with colon-separated fields for the
	 * native name, its JNI signature, the managed handler getter and the invoker type with its
	 * assembly. For example, (Z)V marks a method that takes a boolean and returns void.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAdapterStateChange:(Z)V:GetOnAdapterStateChange_ZHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSDeviceScanService/IOnScanListenerInvoker, HS2BTLib\n" +
			"n_onScanErrorEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnScanErrorEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSDeviceScanService/IOnScanListenerInvoker, HS2BTLib\n" +
			"n_onStopScanEvent:()V:GetOnStopScanEventHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSDeviceScanService/IOnScanListenerInvoker, HS2BTLib\n" +
			"n_onUpdateDeviceListEvent:(Ljava/util/List;)V:GetOnUpdateDeviceListEvent_Ljava_util_List_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSDeviceScanService/IOnScanListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Common.HSDeviceScanService+IOnScanListenerImplementor, HS2BTLib", HSDeviceScanService_OnScanListenerImplementor.class, __md_methods);
	}


	public HSDeviceScanService_OnScanListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class, not a subclass, and it
		// passes no constructor arguments.
		if (getClass () == HSDeviceScanService_OnScanListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Common.HSDeviceScanService+IOnScanListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onAdapterStateChange (boolean p0)
	{
		n_onAdapterStateChange (p0);
	}

	private native void n_onAdapterStateChange (boolean p0);


	public void onScanErrorEvent (com.zalvivan.android.hs2btlib.common.HSException p0)
	{
		n_onScanErrorEvent (p0);
	}

	private native void n_onScanErrorEvent (com.zalvivan.android.hs2btlib.common.HSException p0);


	public void onStopScanEvent ()
	{
		n_onStopScanEvent ();
	}

	private native void n_onStopScanEvent ();


	public void onUpdateDeviceListEvent (java.util.List p0)
	{
		n_onUpdateDeviceListEvent (p0);
	}

	private native void n_onUpdateDeviceListEvent (java.util.List p0);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use, then keeps each added object strongly reachable from Java
	 * until monodroidClearReferences empties it; the list stays allocated after clearing.
	 */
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
