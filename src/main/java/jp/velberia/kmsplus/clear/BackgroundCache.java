package jp.velberia.kmsplus.clear;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * Soft-reference cache whose values are loaded on a background thread.
 * The handler receives message 201 for each stored entry and 202 when
 * the pending queue is empty.
 */
public abstract class BackgroundCache<K, V> {

	private final ConcurrentHashMap<K, SoftReference<V>> entries =
			new ConcurrentHashMap<K, SoftReference<V>>();
	private final LinkedBlockingQueue<K> pending = new LinkedBlockingQueue<K>();
	/**
	 * Placeholder for keys queued but not yet loaded; get compares against it by identity.
	 */
	private final SoftReference<V> emptyRef = new SoftReference<V>(null);
	private final Handler handler;

	private void postMessage(final int what, final int arg1, final int arg2, final Object obj) {
		if (handler != null) {
			final Message message = Message.obtain();
			message.what = what;
			message.arg1 = arg1;
			message.arg2 = arg2;
			message.obj = obj;
			handler.sendMessage(message);
		}
	}

	/**
	 * Loads queued keys one at a time and posts 201 with the key after each load, then 202 once
	 * the queue is empty. An interrupt drops all queued keys and their placeholders and ends
	 * the loop.
	 */
	private final Thread worker = new Thread() {

		@Override
		public void run() {
			for (;;) {
				try {
					final K key = pending.take();
					getOrLoad(key);
					if (isInterrupted()) {
						clearPending();
						continue;
					}
					postMessage(201, 0, 0, key);
					if (pending.size() == 0) {
						postMessage(202, 0, 0, null);
					}
				} catch (InterruptedException ix) {
					ix.printStackTrace();
					clearPending();
					return;
				}
			}
		}
	};

	/**
	 * Removing the placeholders lets a later get queue these keys again.
	 */
	private void clearPending() {
		for (;;) {
			final K key = pending.poll();
			if (key == null) {
				break;
			}
			entries.remove(key);
		}
	}

	/**
	 * A positive capacity bounds the queue by dropping the oldest key. Example: capacity 2 with
	 * queue a, b; inserting c removes a and its entry.
	 */
	private void insertEntry(K key) {
		entries.put(key, emptyRef);
		pending.offer(key);
		int capacity = getCapacity();
		if ((capacity > 0) && (pending.size() > capacity)) {
			entries.remove(pending.remove());
		}
	}

	/**
	 * Returns emptyValue while a key is queued. A key whose soft reference was cleared is queued
	 * again.
	 */
	public V get(final K key) {
		final SoftReference<V> ref = entries.get(key);
		if (ref != null) {
			if (ref == emptyRef) {
				return emptyValue();
			}
			final V value = ref.get();
			if (value != null) {
				return value;
			}
		}
		insertEntry(key);
		return emptyValue();
	}

	/**
	 * Daemon thread, so it does not keep the process alive.
	 */
	public BackgroundCache(Handler handler) {
		this.handler = handler;
		worker.setDaemon(true);
		worker.start();
	}

	abstract V loadValue(K key);

	/**
	 * A null load is not stored, so the placeholder stays and get keeps returning emptyValue
	 * without queuing the key again.
	 */
	V put(final K key, final V value) {
		if (value == null) {
			return null;
		}
		entries.put(key, new SoftReference<V>(value));
		return value;
	}

	public void stop() {
		worker.interrupt();
	}

	V emptyValue() {
		return null;
	}

	V peek(final K key) {
		final SoftReference<V> ref = entries.get(key);
		if (ref == null) {
			return null;
		}
		return ref.get();
	}

	int getCapacity() {
		return -1;
	}

	/**
	 * A placeholder peeks as null, which triggers the load.
	 */
	V getOrLoad(K key) {
		V value = peek(key);
		if (value == null) {
			value = loadValue(key);
			value = put(key, value);
		}
		return value;
	}

}
