package com.ixvetro.utils;

import java.util.IdentityHashMap;

/**
 * A pool of reusable objects that grows when it runs out of free objects.
 */
public class ObjectPool {

    /**
     * The default <code>ObjectPool</code> start size.
     */
    private static int defaultSize = 64;

    /**
     * The growth factor for <code>ObjectPool</code> sizes.
     */
    private static int growthFactor = 2;

    /**
     * The head of the free list.
     */
    private Link freeList = null;

    /**
     * The number of objects allocated by the pool.
     */
    private int poolSize;

    /**
     * The initial pool size.
     */
    private int startSize;

    /**
     * The class of objects to produce.
     */
    private Class objectType;

    /**
     * Lock for freeList / inUse access
     */
    private Object lock;

    /**
     * A table of objects currently in use, keyed by identity so that objects equal by value stay apart.
     */
    private IdentityHashMap inUse;
    
    /**
     * Each pooled object keeps its link for life and moves between the free list and inUse, so
     * releasing an object allocates nothing.
     */
    private static class Link {

	Object value = null;
	Link next = null;

	public Link( Object v, Link n) {
	    value = v;
	    next = n;
	}
    }

    /**
     * Create a new <code>ObjectPool</code> of objects of the
     * specified type, starting with <code>poolSize</code> objects
     * once it is populated.
     * @param poolSize the initial number of objects in the pool.
     * @param type the type of object in the pool.
     */
    public ObjectPool( int poolSize, Class type ) {

	// No objects are made here. poolSize stays 0 until initialize or the first getObject.
	lock = new Object();
	inUse = new IdentityHashMap();

	// A zero or negative start size is rejected. The type is not checked, so a null type fails
	// only when newObject runs.
	if( poolSize <= 0 )
	    throw new IllegalArgumentException(
		"Start size must be > 0");

	startSize = poolSize;
	objectType = type;
    }

    /**
     * Create a new <code>ObjectPool</code> of objects of the
     * specified type, with the default start size.
     * @param type the type of object in the pool.
     */
    public ObjectPool( Class type ) {
	this( defaultSize, type );
    }

    /**
     * Both callers already hold the lock, and the nested synchronized is re-entrant. New objects
     * are pushed onto the head of the free list. Both call it with the free list empty, so every
     * object already made is in use, and only the rest of poolSize is made.
     */
    private void populate() {

	synchronized( lock ) {		// this may be moot..

	    for( int i = inUse.size(); i < poolSize; i++ ) {

	        freeList = new Link( newObject(), freeList );
	    }
	}
    }

    /**
     * Return the number of unused objects in the pool.
     * @return the number of unused objects in the pool.
     */
    public int available() {
	// Before the pool is first populated, this is 0.
	return poolSize - inUse.size();
    }

    /**
     * Get the next available object from the pool. 
     * This will hand out a new
     * object that isn't already in use.
     * @return the next available object in the pool.
     */
    public Object getObject() {

	synchronized( lock ) {

	    if( freeList == null ) {				// time to grow

		// The first growth uses startSize and later ones double it, so 64 becomes 128.
		poolSize = poolSize > 0 ?
			poolSize * growthFactor :
			startSize;

		populate();
	    }

	    Link l = freeList;
	    freeList = freeList.next;
	    // The link is detached so that an in-use link holds no reference into the free list.
	    l.next = null;

	    // The object maps to its own link so that releaseObject can find that link again.
	    inUse.put( l.value, l );

	    return l.value;
	}
    }

    /**
     * Get the type of object produced by this pool.
     */
    public Class getObjectType() {

	return objectType;
    }

    /**
     * Initialize the object pool, populating it with new 
     * instances. This will have no effect if the pool has
     * already been initialized.
     */
    public void initialize() {

	synchronized( lock ) {

	    // poolSize 0 means the pool was never populated, so a repeat call, or a call after
	    // getObject, does nothing.
	    if( poolSize == 0 ) {
		poolSize = startSize;
	        populate();
	    }
	}
    }

    /**
     * Create a new object. Subclasses can override this method
     * to return a particular kind of object (or this method
     * can be ignored if objects of the <code>objectType</code>
     * can be instantiated by <code>Class.newInstance</code>.
     * @return a new object of type <code>objectType</code>.
     */
    protected Object newObject() {
	try {
	    // The object type needs an accessible no-argument constructor. Failures become unchecked
	    // IllegalStateException, which is thrown out of getObject.
	    return objectType.newInstance();
 	}
 	catch( IllegalAccessException e ) {
 	    throw new IllegalStateException(
 	        e.toString() );
	}
	catch( InstantiationException e ) {
 	    throw new IllegalStateException(
 	        e.toString() );
	}
    }

    /**
     * Return an object to the object pool.
     */
    public void releaseObject( Object obj ) {

	synchronized( lock ) {
	    // An object not handed out by this pool, or one already released, gives null and is
	    // ignored, so a double release never adds a link twice.
	    Link l = (Link)inUse.remove( obj );

	    if( l != null ) {
		l.next = freeList;
	        freeList = l;
	    }
	}
    }

    /**
     * Get the size of the object pool. This just returns the currently
     * allocated size, which may or may not be filled.
     */
    public int size() {
	return poolSize;
    }
}
