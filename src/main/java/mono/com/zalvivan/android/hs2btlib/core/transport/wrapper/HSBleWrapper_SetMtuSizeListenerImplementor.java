/*
 * Reports the outcome of an MTU size request from Java to a managed listener in the Mono runtime.
 * A success forwards an int value and a failure forwards an error object, each to its own native
 * method registered when the class loads.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_SetMtuSizeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.SetMtuSizeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (I)V marks onSet as taking one int and returning nothing.
		__md_methods = 
			"n_onSet:(I)V:GetOnSet_IHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/ISetMtuSizeListenerInvoker, HS2BTLib\n" +
			"n_onSetMtuError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetOnSetMtuError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/ISetMtuSizeListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+ISetMtuSizeListenerImplementor, HS2BTLib", HSBleWrapper_SetMtuSizeListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_SetMtuSizeListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates a managed peer here; a subclass instance
		// skips this call.
		if (getClass () == HSBleWrapper_SetMtuSizeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+ISetMtuSizeListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The int is passed across unchanged; no range check is made here.
	 */
	public void onSet (int p0)
	{
		n_onSet (p0);
	}

	private native void n_onSet (int p0);


	public void onSetMtuError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onSetMtuError (p0);
	}

	private native void n_onSetMtuError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on the first call, then appends the object.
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
