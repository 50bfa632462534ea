/*
 * Forwards service discovery outcomes from Java to a managed listener through the Mono runtime.
 * The static block binds three native methods to managed handlers once per class load, and the
 * constructor activates the managed peer for a direct instance. The public methods pass their
 * arguments straight to the natives: a service found, a service not found, or a discovery error.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_ServiceDiscoveryListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.ServiceDiscoveryListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Found and not-found both carry an HSBleService, so the managed side can tell them apart
		// only by which handler runs.
		__md_methods = 
			"n_onServiceDiscoveryError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetOnServiceDiscoveryError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IServiceDiscoveryListenerInvoker, HS2BTLib\n" +
			"n_onServiceFound:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSBleService;)V:GetOnServiceFound_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSBleService_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IServiceDiscoveryListenerInvoker, HS2BTLib\n" +
			"n_onServiceNotFound:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSBleService;)V:GetOnServiceNotFound_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSBleService_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IServiceDiscoveryListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IServiceDiscoveryListenerImplementor, HS2BTLib", HSBleWrapper_ServiceDiscoveryListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_ServiceDiscoveryListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates a managed peer here; a subclass instance
		// skips this call.
		if (getClass () == HSBleWrapper_ServiceDiscoveryListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IServiceDiscoveryListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onServiceDiscoveryError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onServiceDiscoveryError (p0);
	}

	private native void n_onServiceDiscoveryError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);


	public void onServiceFound (com.zalvivan.android.hs2btlib.core.transport.model.HSBleService p0)
	{
		n_onServiceFound (p0);
	}

	private native void n_onServiceFound (com.zalvivan.android.hs2btlib.core.transport.model.HSBleService p0);


	/**
	 * Receives a service object even in the not-found case and passes it on as given.
	 */
	public void onServiceNotFound (com.zalvivan.android.hs2btlib.core.transport.model.HSBleService p0)
	{
		n_onServiceNotFound (p0);
	}

	private native void n_onServiceNotFound (com.zalvivan.android.hs2btlib.core.transport.model.HSBleService p0);

	private java.util.ArrayList refList;
	/**
	 * Holds the references the managed peer needs kept alive on the Java side; the list is built
	 * on first use.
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
