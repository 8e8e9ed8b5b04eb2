package com.google.common.cache;

/* package */ interface LocalCache$ReferenceEntry<K, V> {
}
