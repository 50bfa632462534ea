/*
 * Relays four connection events from Java to a managed listener through the Mono runtime. Loading
 * the class registers each native method with its managed handler, and constructing an instance
 * creates the managed peer. Each public callback passes its argument unchanged to the matching
 * native method. The managed side therefore sees connect, error, loss and disconnect in whatever
 * order the caller fires them.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_ConnectionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.ConnectionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConnect:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnConnect_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetOnConnectionError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionLost:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnConnectionLost_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"n_onDisconnect:(Lcom/zalvivan/android/hs2btlib/common/HSBleDevice;)V:GetOnDisconnect_Lcom_zalvivan_android_hs2btlib_common_HSBleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IConnectionListenerInvoker, HS2BTLib\n" +
			"";
		// Registration has to finish before any native method runs; it ties this class to the
		// managed type named in the first argument.
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IConnectionListenerImplementor, HS2BTLib", HSBleWrapper_ConnectionListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_ConnectionListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates a managed peer here; a subclass instance
		// skips this call.
		if (getClass () == HSBleWrapper_ConnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IConnectionListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onConnect (com.zalvivan.android.hs2btlib.common.HSBleDevice p0)
	{
		n_onConnect (p0);
	}

	private native void n_onConnect (com.zalvivan.android.hs2btlib.common.HSBleDevice p0);


	/**
	 * Unlike the other three callbacks, this one carries an error object and no device.
	 */
	public void onConnectionError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onConnectionError (p0);
	}

	private native void n_onConnectionError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);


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

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily, so an instance that never receives a reference never allocates
	 * one; duplicates are kept as added.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it; when there is no list yet, this does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
