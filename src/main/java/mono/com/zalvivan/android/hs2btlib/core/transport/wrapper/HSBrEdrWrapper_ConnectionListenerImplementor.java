/*
 * Routes BR/EDR connection events from Java into the Mono runtime. Loading the class registers
 * four native handlers. Construction ties a new instance of exactly this class to a managed
 * instance. Each of onConnect, onConnectionLost, onDisconnect and onError passes its HSBleDevice
 * or HSError argument unchanged to the matching native method. refList is per-instance state that
 * holds added objects until monodroidClearReferences empties it.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBrEdrWrapper_ConnectionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBrEdrWrapper.ConnectionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The n_onError entry maps to a handler named for connection errors rather than for
		// onError, so a handler name need not follow its Java method name.
		__md_methods = 
			"n_onConnect:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnConnect_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionLost:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnConnectionLost_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"n_onDisconnect:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnDisconnect_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"n_onError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetConnectionError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper+IConnectionListenerImplementor, HS2BTLib", HSBrEdrWrapper_ConnectionListenerImplementor.class, __md_methods);
	}


	public HSBrEdrWrapper_ConnectionListenerImplementor ()
	{
		super ();
		// Activation gets an empty signature and no arguments, which matches this no-argument
		// constructor.
		if (getClass () == HSBrEdrWrapper_ConnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper+IConnectionListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}

	public void onConnect (com.zalvivan.android.hs2btlib.common.HSBleDevice p0)
	{
		n_onConnect (p0);
	}

	private native void n_onConnect (com.zalvivan.android.hs2btlib.common.HSBleDevice p0);


	public void onConnectionLost (com.zalvivan.android.hs2btlib.common.HSBleDevice p0)
	{
		n_onConnectionLost (p0);
	}

	private native void n_onConnectionLost (com.zalvivan.android.hs2btlib.common.HSBleDevice p0);


	public void onDisconnect (com.zalvivan.android.hs2btlib.common.HSBleDevice p0)
	{
		n_onDisconnect (p0);
	}

	private native void n_onDisconnect (com.zalvivan.android.hs2btlib.common.HSBleDevice p0);


	/**
	 * No null check happens here, so whatever the caller passes reaches the native method as is.
	 */
	public void onError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add, so an instance that never gets a reference allocates
	 * nothing. The same object added twice is kept twice.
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
