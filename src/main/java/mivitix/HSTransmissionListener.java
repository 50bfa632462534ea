/*
 * Receives transmission callbacks from HSTransmissionService and hands each one to managed code
 * through the Mono runtime. Loading the class registers it together with __md_methods, which links
 * each native method to its managed handler. The public no-argument constructor then activates the
 * managed instance, and every interface callback simply calls its matching native method with the
 * same argument, so all event handling happens on the managed side. refList keeps objects passed
 * from managed code reachable while this object lives.
 */
package mivitix;


public class HSTransmissionListener
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.common.HSTransmissionService.OnTransmissionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives, separated by colons, a native method name, its JNI
		// signature, the managed handler name and the invoker type that owns it.
		__md_methods = 
			"n_onConnectionClosedSuccessfullyEvent:()V:GetOnConnectionClosedSuccessfullyEventHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionClosedUnexpectedlyEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnConnectionClosedUnexpectedlyEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionOpenEvent:()V:GetOnConnectionOpenEventHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onMessageReadEvent:([B)V:GetOnMessageReadEvent_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onMessageWrittenEvent:([B)V:GetOnMessageWrittenEvent_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onOpenConnectionErrorEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnOpenConnectionErrorEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onWriteMessageErrorEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnWriteMessageErrorEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("SetApp.Droid.HSTransmissionListener, SetApp.Droid", HSTransmissionListener.class, __md_methods);
	}


	public HSTransmissionListener ()
	{
		super ();
		// The empty signature string matches the argument-less constructor; activation is skipped
		// for subclasses, which activate their own type.
		if (getClass () == HSTransmissionListener.class)
			mono.android.TypeManager.Activate ("SetApp.Droid.HSTransmissionListener, SetApp.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionClosedSuccessfullyEvent ()
	{
		n_onConnectionClosedSuccessfullyEvent ();
	}

	private native void n_onConnectionClosedSuccessfullyEvent ();


	public void onConnectionClosedUnexpectedlyEvent (com.zalvivan.android.hs2btlib.common.HSException p0)
	{
		// The exception is passed on unchanged; nothing inspects or handles it on the Java side.
		n_onConnectionClosedUnexpectedlyEvent (p0);
	}

	private native void n_onConnectionClosedUnexpectedlyEvent (com.zalvivan.android.hs2btlib.common.HSException p0);


	public void onConnectionOpenEvent ()
	{
		n_onConnectionOpenEvent ();
	}

	private native void n_onConnectionOpenEvent ();


	/**
	 * The byte array is passed as it is, so managed code sees the same array the service supplied.
	 */
	public void onMessageReadEvent (byte[] p0)
	{
		n_onMessageReadEvent (p0);
	}

	private native void n_onMessageReadEvent (byte[] p0);


	public void onMessageWrittenEvent (byte[] p0)
	{
		n_onMessageWrittenEvent (p0);
	}

	private native void n_onMessageWrittenEvent (byte[] p0);


	public void onOpenConnectionErrorEvent (com.zalvivan.android.hs2btlib.common.HSException p0)
	{
		n_onOpenConnectionErrorEvent (p0);
	}

	private native void n_onOpenConnectionErrorEvent (com.zalvivan.android.hs2btlib.common.HSException p0);


	public void onWriteMessageErrorEvent (com.zalvivan.android.hs2btlib.common.HSException p0)
	{
		n_onWriteMessageErrorEvent (p0);
	}

	private native void n_onWriteMessageErrorEvent (com.zalvivan.android.hs2btlib.common.HSException p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use and only grows until monodroidClearReferences empties it.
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
