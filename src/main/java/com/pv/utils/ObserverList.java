/*
 * Delivers method calls by name to registered observers through reflection. notify looks up a
 * public method of the observer class by name and caches it, then queues one Notification per
 * observer. The caller that finds no delivery in progress drains the queue on its own thread. A
 * notify made during delivery, from any thread, only enqueues, so its calls run after those
 * already queued. Unregistering an observer also drops its pending notifications.
 */
package com.pv.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ObserverList<Observer> implements ObserverManager<Observer>
{
	public final static String TAG = "ObserverList";
	
	/**
	 * Set by the caller that starts draining and cleared once the queue is found empty; while it
	 * is set, other notify calls only enqueue.
	 */
	private boolean mIsNotifying = false;
	private LinkedList<Observer> mObservers = null;
	private LinkedList<Notification> mNotifications = null;
	private HashMap<String, Method> mMethodCache = null;
	private Class<Observer> mObserverClass = null;
	
	/**
	 * Creation of a simple notification mechanism for a list of observers of
	 * undetermined type. Internally the observer class is stored in order to
	 * look up the methods to be invoked by name.
	 * 
	 * @param observerClass The class of the observer to be notified (used only as a type).
	 */
	public ObserverList(Class<Observer> observerClass)
	{
		mObservers = new LinkedList<Observer>();
		mNotifications = new LinkedList<Notification>();
		mMethodCache = new HashMap<String, Method>();
		mObserverClass = observerClass;
	}
	
	
	@Override
	public void registerObserver(Observer observer)
	{
		// Compares observers by identity, so the same object is added at most once.
		if (!isObserverRegistered(observer))
		{
			synchronized (mObservers)
			{
				mObservers.add(observer);
			}
		}
	}

	@Override
	public boolean isObserverRegistered(Observer observer)
	{
		if (null != observer)
		{
			synchronized (mObservers)
			{
				for (Observer o : mObservers)
					if (o == observer)
						return true;
			}
		}
		return false;
	}

	@Override
	public boolean unregisterObserver(Observer observer)
	{
		boolean found = false;
		if (null != observer)
		{
			synchronized (mObservers)
			{
				for (Iterator<Observer> i = mObservers.iterator(); i.hasNext(); )
				{
					if (i.next() == observer)
					{
						i.remove();
						found = true;
						break;
					}
				}
			}
			// Discards queued calls for the removed observer; only a call already taken off the
			// queue can still reach it.
			synchronized (mNotifications)
			{
				for (Iterator<Notification> i = mNotifications.iterator(); i.hasNext(); )
				{
					Notification notification = i.next();
					if (notification.getTarget() == observer)
						i.remove();
				}
			}
		}
		return found;
	}

	@Override
	public void unregisterAllObservers()
	{
		synchronized (mObservers)
		{
			mObservers.clear();
		}
		synchronized (mNotifications)
		{
			mNotifications.clear();
		}
	}
	
	/**
	 * Interface for a factory to create notification objects.
	 */
	public interface NotificationFactory
	{
		public Notification createNotification(Object target, Method method, Object... args);
	}
	
	/**
	 * Throws IllegalStateException when the observer class has no public method of that name. With
	 * no observers registered, nothing is queued and nothing runs.
	 */
	public void notify(String methodName, Object... args)
	{
		// Find the method first
		Method method = findMethod(methodName);
		if (null == method)
			throw new IllegalStateException( "Method " + methodName + " was not found, perhaps a derived Observer needs to be registered?" );

		// Synchronously create all notifications
		boolean shouldNotify = false;
		synchronized (mObservers)
		{
			for (Observer observer: mObservers)
			{
				synchronized (mNotifications)
				{
					Notification notification = createNotification(observer, method, args);
					mNotifications.add(notification);
				}
				if (!mIsNotifying)
				{
					mIsNotifying = true;
					shouldNotify = true;
				}
			}
		}
		
		if (shouldNotify)
		{
			// Start pumping notifications
			while (true)
			{
				Notification notification = null;
				synchronized (mNotifications)
				{
					if (!mNotifications.isEmpty())
						notification = mNotifications.removeFirst();
					else
					{
						// Clears the flag under the queue lock together with the emptiness check,
						// so a notification added after this point starts a new pump.
						mIsNotifying = false;
						break;
					}
				}
				// Runs outside the queue lock, so an observer can call notify or unregister
				// without blocking on it.
				if (null != notification)
					notification.run();
			}
		}
	}
	
	/**
	 * Returns an iterator over the internal list itself, not a copy.
	 */
	public Iterator<Observer> iterator()
	{
		return mObservers.iterator();
	}
	
	/**
	 * Wraps one reflective call; the constructor throws NullPointerException if the target or
	 * method is null.
	 */
	public static class Notification implements Runnable
	{
		private Object mTarget = null;
		private Method mMethod = null;
		private Object[] mArgs = null;
		
		Notification(Object target, Method method, Object... args)
		{
			if (null == target || null == method)
				throw new NullPointerException("Notification target and method can't be null.");
			mTarget = target;
			mMethod = method;
			mArgs = args;
		}

		@Override
		public void run()
		{
			try
			{
				// Prints failures from the call, including exceptions the observer throws, and
				// does not rethrow them, so the pump goes on to the next notification.
				mMethod.invoke(mTarget, mArgs);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		
		public Object getTarget() { return mTarget; }
		public Method getMethod() { return mMethod; }
		public Object[] getArgs() { return mArgs; }
	}
	
	/**
	 * Takes the first public method whose name matches, so overloads are not told apart by
	 * argument type. A found method is cached per name, a miss is not cached, and null is returned
	 * when nothing matches.
	 */
	protected Method findMethod(String methodName)
	{
		Method method = null;
		synchronized (mMethodCache)
		{
			if (mMethodCache.containsKey(methodName))
			{
				method = mMethodCache.get(methodName);
			}
			else if (null != mObserverClass)
			{
				Method[] methods = mObserverClass.getMethods();
				for (Method m: methods)
				{
					if (m.getName().equals(methodName))
					{
						method = m;
						mMethodCache.put(methodName, method);
						break;
					}
				}
			}
		}
		return method;
	}

	private NotificationFactory mNotificationFactory = null;
	/**
	 * The factory is used to define a new method for generating a notification.
	 * When no factory is set, plain notification objects are created.
	 * @param factory
	 */
	public void setNotificationfactory(NotificationFactory factory)
	{
		mNotificationFactory = factory;
	}

	/**
	 * Called once per observer inside notify while both list locks are held, so a factory runs
	 * under those locks.
	 */
	protected Notification createNotification(Object target, Method method, Object... args)
	{
		return mNotificationFactory != null ?
				mNotificationFactory.createNotification(target, method, args) :
					new Notification(target, method, args);
	}
}
