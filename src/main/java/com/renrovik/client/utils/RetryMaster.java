package com.renrovik.client.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RetryMaster {

	private int maxAttempts;
	private int delay;
	private List<String> exceptionTypes;

	/**
	 * Classes are kept by canonical name and matched on the exact class, so subclasses of a listed
	 * type are not retried.
	 */
	public RetryMaster(int maxAttempts, int delay, List<Class> exceptionTypes) {
		this.maxAttempts = maxAttempts;
		this.delay = delay;
		this.exceptionTypes = new ArrayList<String>();

		if (exceptionTypes != null) {
			for (Class exceptionClass : exceptionTypes) {
				this.exceptionTypes.add(exceptionClass.getCanonicalName());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getResult(Object serviceReference, String methodName, Object[] args,
			Class<T> expectedReturnType) throws Exception {

		Object result = null;

		// maxAttempts counts all calls. With 3, the first two failures sleep and the third
		// rethrows.
		int maxRetries = this.maxAttempts;
		// set once a retry has been scheduled
		boolean retryScheduled = false;

		do {
			try {

				Method method = null;
				// Takes the first public method with this name, so overloads are not told apart by
				// their arguments.
				Method[] methodsArray = serviceReference.getClass().getMethods();

				for (Method methodObj : methodsArray) {
					if (methodObj.getName().equals(methodName)) {
						method = methodObj;
						break;
					}
				}

				// Exceptions thrown by the target arrive wrapped in InvocationTargetException, and
				// that wrapper class is what gets matched.
				result = method.invoke(serviceReference, args);
				break;

			} catch (Exception ex) {
				//if the exception belongs to the configured exceptions only then retry otherwise just throw the exception
				if (exceptionTypes.contains(ex.getClass().getCanonicalName())) {
					maxRetries--;
					if (maxRetries == 0) {
						throw ex;
					} else {
						try {
							retryScheduled = true;
							// delay is in seconds.
							Thread.sleep(1000 * this.delay);
							System.out.println("Retrying the request ... ");
						} catch (InterruptedException ex2) {
							// An interrupt ends the retries: the flag is kept and the failure thrown.
							Thread.currentThread().interrupt();
							throw ex;
						}
					}
				} else {
					throw ex;
				}
			}
		} while (retryScheduled && maxRetries > 0);
		return (T) result;
	}

}
