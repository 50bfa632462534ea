/*
 * Forwards BR/EDR stream setup callbacks from Java to the Mono runtime. The static block registers
 * three native methods once per class load. The constructor links an instance of exactly this
 * class to its managed counterpart. onCleanupCompleted, onError and onSetupCompleted each hand off
 * straight to their native methods with no Java-side logic.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBrEdrWrapper_SetupStreamListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBrEdrWrapper.SetupStreamListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Here n_onError maps to a handler named for stream setup errors, which is not the
		// connection listener's error handler.
		__md_methods = 
			"n_onCleanupCompleted:()V:GetOnCleanupCompletedHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/ISetupStreamListenerInvoker, HS2BTLib\n" +
			"n_onError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetSetupStreamError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/ISetupStreamListenerInvoker, HS2BTLib\n" +
			"n_onSetupCompleted:()V:GetOnSetupCompletedHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper/ISetupStreamListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper+ISetupStreamListenerImplementor, HS2BTLib", HSBrEdrWrapper_SetupStreamListenerImplementor.class, __md_methods);
	}


	public HSBrEdrWrapper_SetupStreamListenerImplementor ()
	{
		super ();
		// Subclass instances skip this activation call.
		if (getClass () == HSBrEdrWrapper_SetupStreamListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBrEdrWrapper+ISetupStreamListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}

	public void onCleanupCompleted ()
	{
		n_onCleanupCompleted ();
	}

	private native void n_onCleanupCompleted ();


	public void onError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);


	public void onSetupCompleted ()
	{
		n_onSetupCompleted ();
	}

	private native void n_onSetupCompleted ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list object for later adds. If nothing was ever added, the call does
	 * nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
