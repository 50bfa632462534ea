/*
 * Passes the Java SetupServiceListener callbacks into the Mono runtime. When the class loads, its
 * static block registers three native callback methods with mono.android.Runtime. The constructor
 * then binds each new instance to its managed counterpart. Each public callback hands its argument
 * straight to the matching native method.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_SetupServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.SetupServiceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI signature, a handler
		// name and the managed type that supplies it. The trailing empty string only closes the
		// concatenation.
		__md_methods = 
			"n_onCleanupCompleted:()V:GetOnCleanupCompletedHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/ISetupServiceListenerInvoker, HS2BTLib\n" +
			"n_onSetupCompleted:()V:GetOnSetupCompletedHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/ISetupServiceListenerInvoker, HS2BTLib\n" +
			"n_onSetupServiceError:(Lcom/zalvivan/android/hs2btlib/core/transport/model/HSError;)V:GetOnSetupServiceError_Lcom_zalvivan_android_hs2btlib_core_transport_model_HSError_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/ISetupServiceListenerInvoker, HS2BTLib\n" +
			"";
		// This runs once per class load and must come before any native call, because the n_
		// methods have no Java body.
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+ISetupServiceListenerImplementor, HS2BTLib", HSBleWrapper_SetupServiceListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_SetupServiceListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class, not a subclass.
		if (getClass () == HSBleWrapper_SetupServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+ISetupServiceListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}

	public void onCleanupCompleted ()
	{
		n_onCleanupCompleted ();
	}

	private native void n_onCleanupCompleted ();


	public void onSetupCompleted ()
	{
		n_onSetupCompleted ();
	}

	private native void n_onSetupCompleted ();


	public void onSetupServiceError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0)
	{
		n_onSetupServiceError (p0);
	}

	private native void n_onSetupServiceError (com.zalvivan.android.hs2btlib.core.transport.model.HSError p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list for reuse. It does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
