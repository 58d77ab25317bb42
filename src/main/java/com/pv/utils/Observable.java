/*
 * Marks a type that exposes an ObserverManager through which observers register with it.
 */
package com.pv.utils;

public interface Observable<Observer>
{
	public ObserverManager<Observer> getObservers();
}
