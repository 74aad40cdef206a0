package com.dallator.cnArcher.base.snmp;

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * Base for SNMP access. Subclasses supply get, typed set and getTable, and every typed helper and
 * scheduler here ends in one of those abstract calls.
 */
public abstract class ISnmpManager {

	/**
	 * Delay in seconds; scheduledDelay starts at this value.
	 */
	protected final long DEFAULT_SCHEDULED_DELAY = 10; // in seconds
	protected long scheduledDelay = DEFAULT_SCHEDULED_DELAY;

	public abstract void get(OID oid, SNMPResponseListener listener);

	/**
	 * Maps a plain Java value to its SNMP type: String to OctetString, Integer to Integer32,
	 * InetAddress to IpAddress. Null and any other type, including Long, throw before anything is
	 * sent.
	 */
	public void set(OID oid, Object message, SNMPResponseListener responseListener) {
		if (message == null)
			throw new NullPointerException("message can not be null");

		if (message instanceof String)
			setString(oid, (String) message, responseListener);
		else if (message instanceof Integer)
			setInt(oid, (Integer) message, responseListener);
		else if (message instanceof InetAddress)
			setIP(oid, (InetAddress) message, responseListener);
		else
			throw new UnsupportedOperationException("Object type not supported");
	}

	public abstract void set(OID oid, AbstractVariable value, SNMPResponseListener listener);

	public void setString(OID oid, String message, SNMPResponseListener listener) {
		final OctetString messageObject = new OctetString(message);
		set(oid, messageObject, listener);
	}

	public void setInt(OID oid, int message, SNMPResponseListener listener) {
		final Integer32 messageObject = new Integer32(message);
		set(oid, messageObject, listener);
	}

	/**
	 * Given a host name, getByName may perform a DNS lookup and block. An unresolvable name throws
	 * UnknownHostException, and no set is issued.
	 */
	public void setIP(OID oid, String address, SNMPResponseListener listener) throws UnknownHostException {
		final InetAddress inetAddress = InetAddress.getByName(address);
		setIP(oid, inetAddress, listener);
	}

	public void setIP(OID oid, InetAddress inetAddress, SNMPResponseListener listener) {
		final IpAddress ipAddressObject = new IpAddress(inetAddress);
		set(oid, ipAddressObject, listener);
	}

	/**
	 * This method is similar to {@link ISnmpManager#getAfterDelay(OID, SNMPResponseListener, long, TimeUnit)
	 * getAfterDelay} except that the scheduledDelay is in seconds.
	 *
	 * @param oid               The oid of the desired service.
	 * @param responseListener  The callback method for handling results.
	 * @param scheduledDelay    Creates and executes a one-shot action that becomes enabled after the given delay in seconds.
	 * @return The scheduledFuture that you can cancel.
	 */
	public ScheduledFuture<?> getAfterDelay(final OID oid, final SNMPResponseListener responseListener, long scheduledDelay) {
		return getAfterDelay(oid, responseListener, scheduledDelay, TimeUnit.SECONDS);
	}
	/**
	 * Creates and executes a one-shot action that becomes enabled after the given delay.
	 *
	 * @param oid               The oid of the desired service.
	 * @param responseListener  The callback method for handling results.
	 * @param scheduledDelay    Creates and executes a one-shot action that becomes enabled after the given delay.
	 * @param timeUnit          The Unit for the delay.
	 *
	 * @return The scheduledFuture that you can cancel.
	 */
	public ScheduledFuture<?> getAfterDelay(final OID oid, final SNMPResponseListener responseListener, long scheduledDelay,
			TimeUnit timeUnit) {
		// The get runs later on the shared executor, not on the caller's thread. The returned
		// future is the only handle for cancelling it before it fires.
		final ScheduledExecutor scheduler = ScheduledExecutor.getInstance();
		final ScheduledFuture<?> scheduledFuture = scheduler.scheduleAfterDelay(new Runnable() {
			@Override
			public void run() {
				get(oid, responseListener);
			};
		}, scheduledDelay, timeUnit);
		return scheduledFuture;

}
	/**
	 * This method is similar to {@link ISnmpManager#getAtFixedRate(OID, SNMPResponseListener, long, long, TimeUnit)
	 * getAtFixedRate} except that the initialDelay is 0.
	 *
	 * @param oid The oid of the desired service.
	 * @param responseListener The callback method for handling results.
	 * @param delay Creates and executes a periodic action that becomes enabled first after the given initial delay in seconds,
	 * and subsequently with the given period;
	 * @return The scheduledFuture that you can cancel.
	 */
	public ScheduledFuture<?> getAtFixedRate(final OID oid, SNMPResponseListener responseListener, long delay) {
		// With an initial delay of 0, the first get is scheduled immediately, then repeats every
		// delay seconds.
		return getAtFixedRate(oid, responseListener, 0, delay);
	}
	/**
	 * This method is similar to {@link ISnmpManager#getAtFixedRate(OID, SNMPResponseListener, long, long, TimeUnit)
	 * getAtFixedRate} except that the units are in seconds.
	 *
	 * @param oid The oid of the desired service.
	 * @param responseListener The callback method for handling results.
	 * @param initialDelay Creates and executes a periodic action that becomes enabled first after the given initial delay in seconds,
	 * and subsequently with the given period;
	 * @param delay Creates and executes a periodic action that becomes enabled first after the given initial delay,
	 * and subsequently with the given period; that is executions will commence after initialDelay in seconds then initialDelay+period,
	 * then initialDelay + 2*period, and so on.
	 * @return The scheduledFuture that you can cancel.
	 */
	public ScheduledFuture<?> getAtFixedRate(final OID oid, SNMPResponseListener responseListener, long initialDelay, long delay) {
		return getAtFixedRate(oid, responseListener, initialDelay, delay, TimeUnit.SECONDS);
	}
	/**
	 * Creates and executes a periodic action that becomes enabled first after the given initial delay,
	 * and subsequently with the given period; that is executions will commence after initialDelay then initialDelay+period,
	 * then initialDelay + 2*period, and so on.
	 *
	 * @param oid The oid of the desired service.
	 * @param responseListener The callback method for handling results.
	 * @param initialDelay Creates and executes a periodic action that becomes enabled first after the given initial delay,
	 * and subsequently with the given period
	 * @param delay Creates and executes a periodic action that becomes enabled first after the given initial delay,
	 * and subsequently with the given period; that is executions will commence after initialDelay then initialDelay+period,
	 * then initialDelay + 2*period, and so on.
	 * @param timeUnit The Unit for the initialDelay and delay.
	 * @return The scheduledFuture that you can cancel.
	 */
	public ScheduledFuture<?> getAtFixedRate(final OID oid, final SNMPResponseListener responseListener, long initialDelay, long delay,
            TimeUnit timeUnit) {
		final ScheduledExecutor scheduler = ScheduledExecutor.getInstance();
		// Keeps issuing get until the returned future is cancelled, so discarding the future
		// leaves the polling running. With initialDelay 2 and delay 5, gets start at 2, 7, 12
		// units.
		final ScheduledFuture<?> scheduledFuture = scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				get(oid, responseListener);
			};
		}, initialDelay, delay, timeUnit);
		return scheduledFuture;

	}

	/**
	 * requestId is passed back in each table callback, so results of concurrent traversals can be
	 * told apart.
	 */
	public abstract void getTable(int requestId, OID[] rowIndexes, SNMPTableResponseListener tableResponseListener);
}
