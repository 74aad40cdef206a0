package com.dallator.cnArcher.base.db.contract;

/**
 * <h1> InLoopTask<E> is API When your are looping max number of records, This API gives you insight into item at loop index</h1>
 *
 */
public interface InLoopTask<E> {

    /**
     * Override to run some operation
     * @param index some numeric index, example cursor.getPosition()
     * @param item some object E
     */
    void onLoopItem(int index,E item);
}
