/*
 * Describes one menu command either by message id and arguments or by a literal label, together
 * with its type and priority, and turns that description into an lcdui Command on demand. Labels
 * are resolved through AppStartupTask.getMessageWithArgs at each toCommand or getLabel call, not
 * when the spec is built.
 */
import javax.microedition.lcdui.Command;

/**
 * Defines menu items (can be many at same screen)
 *
 * @see MainCommands
 */
public final class CommandSpec
{
   /**
    * The label is a single non-breaking space. The low-priority spacer differs only in its
    * priority of -10000.
    */
   public static final CommandSpec SPACER =
      new CommandSpec("\u00A0", Command.ITEM, 0);

   public static final CommandSpec LOW_PRIORITY_SPACER =
      new CommandSpec("\u00A0", Command.ITEM, -10000);

   private String[] labelArgs;
   private String[] longLabelArgs;
   private String literalLabel = null;
   private int commandType;
   private int labelId;
   private int longLabelId;
   private int priority;

   /**
    * Longlabels same as short labels
    */
   public CommandSpec(int label, int type, int priority)
   {
      // Passing the same id for both labels lets toCommand skip the long-label lookup.
      this(label, null, label, null, type, priority);
   }

   public CommandSpec(int label, int longLabel, int type, int priority)
   {
      this(label, null, longLabel, null, type, priority);
   }

   /**
    * Label ids, type and priority are fixed; only the label args are used
    */
   public CommandSpec(int labelId, String[] args,
   int longLabelId,
   int longLabelArgs)
   {
      this(17, args, 17, null,
         Command.SCREEN, 99);
   }

   private CommandSpec(int labelId, String[] labelArgs,
   int longLabelId, String[] longLabelArgs,
   int type, int priority)
   {
      this.labelId = labelId;
      this.labelArgs = labelArgs;
      this.longLabelId = longLabelId;
      this.longLabelArgs = null;
      this.commandType = type;
      this.priority = priority;
   }

   public CommandSpec(String literalLabel,
   int type, int priority)
   {
      this.literalLabel = literalLabel;
      this.commandType = Command.ITEM;
      this.priority = priority;
   }

   // Package scope

   final Command toCommand()
   {
      Command cmd;
      if (literalLabel != null) {
         cmd = new Command(literalLabel, commandType, priority);
      } else {
         String longLabel = null;
         // The long label is looked up only when its id differs from the short one or it has
         // arguments. Otherwise the Command gets a null long label.
         if (!(labelId == longLabelId
         && longLabelArgs == null)) {
            longLabel = AppStartupTask.getMessageWithArgs(longLabelId, longLabelArgs);
         }
         cmd = new Command(
               AppStartupTask.getMessageWithArgs(labelId, labelArgs),
               longLabel,
               commandType,
               priority);
      }
      return cmd;
   }

   public final String getLabel()
   {
      String label;
      // A literal label takes precedence over any message id.
      if (literalLabel != null) {
         label = literalLabel;
      } else {
         label = AppStartupTask.getMessageWithArgs(labelId, labelArgs);
      }
      return label;
   }
}
