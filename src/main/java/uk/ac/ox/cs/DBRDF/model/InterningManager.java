package uk.ac.ox.cs.DBRDF.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps one canonical instance of each object, so that equal objects can be compared with <code>==</code>.
 * The canonical instances are held weakly: an instance that nothing else refers to can be collected.
 */
public abstract class InterningManager<E> {
    
    protected final Map<Integer,List<WeakReference<E>>> m_bucketsByHashCode;
    
    public InterningManager() {
        m_bucketsByHashCode=new HashMap<Integer,List<WeakReference<E>>>();
    }
    
    /**
     * Returns the canonical instance equal to the given object; the object itself becomes canonical if there is none yet.
     */
    public synchronized E intern(E object) {
        int hashCode=getHashCode(object);
        List<WeakReference<E>> bucket=m_bucketsByHashCode.get(hashCode);
        if (bucket==null) {
            bucket=new ArrayList<WeakReference<E>>(1);
            m_bucketsByHashCode.put(hashCode,bucket);
        }
        Iterator<WeakReference<E>> iterator=bucket.iterator();
        while (iterator.hasNext()) {
            E existing=iterator.next().get();
            if (existing==null)
                iterator.remove();
            else if (equal(existing,object))
                return existing;
        }
        bucket.add(new WeakReference<E>(object));
        return object;
    }
    
    protected abstract boolean equal(E object1,E object2);
    
    protected abstract int getHashCode(E object);
    
}
