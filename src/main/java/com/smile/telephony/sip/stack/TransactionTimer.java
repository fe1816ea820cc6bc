/*
 * Ticks one transaction on the stack's timer until it terminates. A terminated client transaction
 * is removed at once, while a terminated server transaction is kept for CONNECTION_LINGER_TIME
 * seconds by a one-shot follow-up task that then removes it.
 */
package com.smile.telephony.sip.stack;

import java.util.TimerTask;

/**
 * Transaction timer task
 * 
 *
 */
public class TransactionTimer extends TimerTask {
    
     private Transaction transaction;
     private SipStack sipStack;
     private boolean terminated;
     /**
      * Holds the one-shot linger task scheduled for a terminated server transaction.
      */
     private TransactionTimer task;
   	    
   
    public TransactionTimer(Transaction transaction,SipStack stack) {
       this.transaction=transaction;
       this.sipStack=stack;
    }
    
    /**
     * Run this timer
     */
    public void run() {
      // Only the linger task has terminated set, so this branch runs once, after 16000 ms.
      if(terminated) {
      	sipStack.removeTransaction(transaction);      	
      } else if(transaction.isTerminated()) {
          // Stops the periodic ticks before cleanup.
          this.cancel();
          if(transaction instanceof ClientTransaction){
            sipStack.removeTransaction(transaction);
          } else {
            task=new TransactionTimer(transaction,sipStack);
            task.terminated=true;
            sipStack.timer.schedule(task,SipStack.CONNECTION_LINGER_TIME*1000);
          }
      } else {
    	 // A live transaction receives one tick per 500 ms period.
    	 transaction.fireTimer();    	 
      }
     
    }


}
