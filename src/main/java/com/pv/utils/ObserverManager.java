/*
 * Registration contract for observers; ObserverList implements it, comparing observers by
 * identity.
 */
package com.pv.utils;

public interface ObserverManager<Observer>
{
	public void registerObserver( Observer observer );
	public boolean isObserverRegistered( Observer observer );
	public boolean unregisterObserver( Observer observer );
	public void unregisterAllObservers();
}
