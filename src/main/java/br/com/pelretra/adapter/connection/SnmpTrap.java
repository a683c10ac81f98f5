package br.com.pelretra.adapter.connection;

public class SnmpTrap extends Trap {

   // static variable single_instance of type Singleton
   private static SnmpTrap single_instance = null;

   // private constructor restricted to this class itself
   private SnmpTrap() {
      // Initialize Trap Thread
      super();
      // The listener started here is a separate Trap, but its processPdu looks up
      // SnmpTrap.getInstance(), so addClass must be called on the singleton.
      new Trap().start();
   }

   // static method to create instance of Singleton class
   public static synchronized SnmpTrap getInstance() {
      if (single_instance == null)
         single_instance = new SnmpTrap();

      return single_instance;
   }
   
}
