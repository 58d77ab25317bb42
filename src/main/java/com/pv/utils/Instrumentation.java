/*
 * Collects named numeric statistics, mostly elapsed times, in one process-wide Instrumentation
 * object that keeps Counter objects in a map sorted by name. A Stopwatch reads a clock when it
 * starts. When it stops, it adds the difference to the Counter named for it, and the singleton
 * creates that Counter on first request. Recording, toString and log do work only while
 * Config.INSTRUMENTATION is true, and log output also depends on Config.LOGGING inside Log.
 */
package com.pv.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * An instrumentation class which can be used to measure different parameters of
 * the application. It can be used to count values such as number of packets sent,
 * received, processing time for algorithms, etc. Instrumentation can be then
 * logged, stored, or used in other ways for measurement and evaluation.
 *
 */

public class Instrumentation
{
	static final String TAG = "Instrumentation";
	
	/**
	 * Keyed by counter name in ascending String order, so toString and log list counters
	 * alphabetically.
	 */
	private TreeMap<String, Counter> mCounters = null;
	
	// Singleton class.
	private static Instrumentation sInstance = null;
	private Instrumentation()
	{
		mCounters = 
			new TreeMap<String, Instrumentation.Counter>(new Comparator<String>()
			{
				@Override
				public int compare( String object1, String object2 )
				{
					return object1.compareTo(object2);
				}
			});
	}
	/**
	 * Creates the one instance lazily; synchronization stops two concurrent first calls from each
	 * building one.
	 */
	public static synchronized Instrumentation getInstance()
	{
		if (null == sInstance) sInstance = new Instrumentation();
		return sInstance;
	}
	
	public synchronized void clear()
	{
		mCounters.clear();
	}
	/**
	 * Creates the counter on first use, so any name yields a non-null Counter; a repeated name
	 * returns the same object.
	 */
	public synchronized Counter getCounter(String name)
	{
		if (!mCounters.containsKey(name)) mCounters.put(name, new Counter(name));
		return mCounters.get(name);
	}
	
	public Stopwatch getStopwatch(String counterName)
	{
		return new Stopwatch(counterName);
	}
	public Stopwatch getStopwatch()
	{
		return new Stopwatch();
	}

	@Override
	public synchronized String toString()
	{
		// Puts a carriage return after each counter; returns an empty string when instrumentation
		// is off or no counter exists.
		if (Config.INSTRUMENTATION)
		{
			String s = new String();
			Set<String> keys = mCounters.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();)
				s += mCounters.get(i.next()).toString() + "\r";
			return s;
		}
		else
			return "";
	}
	
	public synchronized void  log()
	{
		if (Config.INSTRUMENTATION)
		{
			Set<String> keys = mCounters.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();)
				Log.i(TAG, mCounters.get(i.next()).toString());
		}
	}
	public synchronized void log(String label)
	{
		Log.i(TAG, label);
	}
	
	public static class Counter
	{
		private String mName = null;
		private long mMin = 0;
		private long mMax = 0;
		private int mCount = 0;
		private long mAverage = 0;
		/**
		 * Every reported value is kept here so getMedian can sort them; its size always equals
		 * mCount.
		 */
		private ArrayList<Long> mValues = new ArrayList<Long>();

		private Counter(String name)
		{
			this.mName = name;
		}
		
		public synchronized void add(long value)
		{	
			if (mCount > 0)
			{
				mMin = Math.min(mMin, value);
				mMax = Math.max(mMax, value);
				// The integer running mean truncates at each step: with count 2, average 5 and
				// value 8 it gives (2*5+8)/3 = 6.
				mAverage = (mCount * mAverage + value) / (mCount + 1);
			}
			else
			{
				mAverage = value;
				mMax = value;
				mMin = value;
			}
			mCount++;
			mValues.add(new Long(value));
		}

		public String getName()
		{
			return mName;
		}

		public int getCount()
		{
			return mCount;
		}

		public long getMin()
		{
			if (mCount <= 0)
				throw new IllegalStateException("Can't get minimum value when no values were reported.");
			return mMin;
		}

		public long getMax()
		{
			if (mCount <= 0)
				throw new IllegalStateException("Can't get maximum value when no values were reported.");
			return mMax;
		}

		public long getAverage()
		{
			if (mCount <= 0)
				throw new IllegalStateException("Can't get average value when no values were reported.");
			return mAverage;
		}
		
		/**
		 * Sorts the stored values in place, so they stay in ascending order after the first call.
		 */
		public synchronized long getMedian()
		{
			long median = 0;
			if (mCount > 1)
			{
				Collections.sort(mValues, new Comparator<Long>()
				{
					@Override
					public int compare(Long object1, Long object2)
					{
						return object1.compareTo(object2);
					}
				});
				// Index count/2 picks the upper middle value for even counts: values 1,2,3,4 give
				// index 2, which holds 3.
				median = mValues.get(mCount / 2);
			}
			else if (mCount == 1)
				median = mValues.get(0);
			else
				throw new IllegalStateException("Can't get average value when no values were reported.");
			return median;
		}
		
		@Override
		public synchronized String toString()
		{
			if (mCount > 0)
				return getName() + ": count=" + getCount() + ", " +
					"min=" + getMin() + ", " +
					"max=" + getMax() + ", " +
					"average=" + getAverage() + ", " + 
					"median=" + getMedian() + ".";
			else
				return getName() + ": count=" + getCount() + ".";
		}
	}
	
	/**
	 * Measures one interval at a time in a chosen time scale, milliseconds by default; a named
	 * stopwatch adds its elapsed value to that Instrumentation counter on stop.
	 */
	public static class Stopwatch
	{
		public enum TimeScale
		{
			SECONDS,
			MILLISECONDS,
			NANOSECONDS
		};
		private String mCounter = null;
		private long mStartTime = 0;
		private TimeScale mTimeScale = TimeScale.MILLISECONDS;
		
		private Stopwatch()
		{
		}
		private Stopwatch(String counter)
		{
			mCounter = counter;
		}
		
		public Stopwatch start()
		{
			if (Config.INSTRUMENTATION)
				mStartTime = getTime();
			return this;
		}
		/**
		 * Changes the time scale only when instrumentation is on; otherwise the call does nothing.
		 */
		public Stopwatch start(TimeScale timeScale)
		{
			if (Config.INSTRUMENTATION)
			{
				mTimeScale = timeScale;
				start();
			}
			return this;
		}
		
		/**
		 * A start time of zero means not running, which is why stop resets it to zero.
		 */
		public boolean isRunning()
		{
			return mStartTime > 0;
		}
		
		public TimeScale getTimeScale()
		{
			return mTimeScale;
		}
		
		public long elapsed()
		{
			if (Config.INSTRUMENTATION && isRunning())
				return getTime() - mStartTime;
			else
				return 0;
		}
		
		/**
		 * Returns 0 and records nothing when instrumentation is off or start was not called; with
		 * a null or empty name it still returns the elapsed value but records nothing.
		 */
		public long stop()
		{
			long elapsed = 0;
			if (Config.INSTRUMENTATION && isRunning())
			{
				elapsed = getTime() - mStartTime;
				mStartTime = 0;
				if (mCounter != null && mCounter.length() > 0)
					Instrumentation.getInstance().getCounter(mCounter).add(elapsed);
			}
			return elapsed;
		}
		public long stop(String counterName)
		{
			mCounter = counterName;
			return stop();
		}
		
		/**
		 * Seconds and milliseconds come from wall-clock time, nanoseconds from System.nanoTime.
		 * The scale changes only in start(TimeScale), right before the start time is read, so
		 * start and stop read the same clock.
		 */
		private long getTime()
		{
			if (mTimeScale == TimeScale.NANOSECONDS)
				return System.nanoTime();
			else if (mTimeScale == TimeScale.SECONDS)
				return System.currentTimeMillis() / 1000;
			else
				return System.currentTimeMillis();
		}
	}

}
