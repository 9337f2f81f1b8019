/*
 * Base type for options that run against an Activity and a reader; subclasses keep both in the
 * protected fields and return a fixed name and ID. Each subclass shown implements one execute
 * overload and throws UnsupportedOperationException from the other.
 */
package com.beltara.mpos.actions;

import android.app.Activity;

import com.sf.upos.reader.IHALReader;
import com.sf.upos.reader.TransactionDataResult;

public abstract class Action {

    protected int id;
    protected Activity m_this;
    protected IHALReader m_reader;
    protected boolean buildConfigDebug;

    public abstract String getName();

    public abstract int getID();

    public abstract void execute(Activity activity, IHALReader reader);

    public abstract void execute(Activity context, IHALReader reader,
                                 TransactionDataResult transactionResult);

    public void setBuildConfigDebug(boolean buildConfigDebug) {
        this.buildConfigDebug = buildConfigDebug;
    }

}
