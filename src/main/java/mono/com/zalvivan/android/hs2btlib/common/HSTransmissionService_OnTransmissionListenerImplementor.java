/*
 * Relays connection and message events from the Java transmission service to a managed .NET
 * listener. The static initializer registers seven native methods with mono.android.Runtime, the
 * constructor activates the managed peer, and each public callback hands its argument straight to
 * the matching native method. Open, close, read and write outcomes arrive as separate events, and
 * failures are carried as HSException values. A reference list keeps Java objects alive on the
 * peer's behalf.
 */
package mono.com.zalvivan.android.hs2btlib.common;

public class HSTransmissionService_OnTransmissionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.common.HSTransmissionService.OnTransmissionListener
{
	public static final String __md_methods;
	static {
		// Holds seven newline-terminated entries, one per native method, each giving the native
		// name, JNI signature, managed handler getter and invoker type with its assembly,
		// separated by colons. ([B)V marks the two message events, which take a byte array; the
		// three error events take an HSException, and the rest take nothing.
		__md_methods = 
			"n_onConnectionClosedSuccessfullyEvent:()V:GetOnConnectionClosedSuccessfullyEventHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionClosedUnexpectedlyEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnConnectionClosedUnexpectedlyEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onConnectionOpenEvent:()V:GetOnConnectionOpenEventHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onMessageReadEvent:([B)V:GetOnMessageReadEvent_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onMessageWrittenEvent:([B)V:GetOnMessageWrittenEvent_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onOpenConnectionErrorEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnOpenConnectionErrorEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"n_onWriteMessageErrorEvent:(Lcom/zalvivan/android/hs2btlib/common/HSException;)V:GetOnWriteMessageErrorEvent_Lcom_zalvivan_android_hs2btlib_common_HSException_Handler:Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService/IOnTransmissionListenerInvoker, HS2BTLib\n" +
			"";
		// Binds the native methods listed above to their managed handlers under the named
		// implementor type; it runs once, when the class is initialized, before any instance can
		// call them.
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService+IOnTransmissionListenerImplementor, HS2BTLib", HSTransmissionService_OnTransmissionListenerImplementor.class, __md_methods);
	}


	public HSTransmissionService_OnTransmissionListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, so only direct instances are activated as this managed type,
		// with no constructor arguments.
		if (getClass () == HSTransmissionService_OnTransmissionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Common.HSTransmissionService+IOnTransmissionListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionClosedSuccessfullyEvent ()
	{
		n_onConnectionClosedSuccessfullyEvent ();
	}

	private native void n_onConnectionClosedSuccessfullyEvent ();


	public void onConnectionClosedUnexpectedlyEvent (com.zalvivan.android.hs2btlib.common.HSException p0)
	{
		n_onConnectionClosedUnexpectedlyEvent (p0);
	}

	private native void n_onConnectionClosedUnexpectedlyEvent (com.zalvivan.android.hs2btlib.common.HSException p0);


	public void onConnectionOpenEvent ()
	{
		n_onConnectionOpenEvent ();
	}

	private native void n_onConnectionOpenEvent ();


	/**
	 * The Java method makes no copy of the array before the native call, so the same reference is
	 * handed on.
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
	 * Lazily creates the list, then holds each added object so Java's garbage collector keeps it
	 * reachable; monodroidClearReferences drops them all but leaves the list in place, and does
	 * nothing if no object was ever added.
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
