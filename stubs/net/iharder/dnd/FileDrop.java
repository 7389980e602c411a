/*
 * Stand-in for the drag-and-drop helper net.iharder.dnd.FileDrop, which no registry reachable here
 * serves. Written from its one caller in MainWindow: it holds only the constructor and listener
 * that MainWindow uses, and hands files dropped on a component, or on any component inside it, to
 * the listener.
 */
package net.iharder.dnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

public class FileDrop {
    public interface Listener {
        void filesDropped(File[] files);
    }

    public FileDrop(Component component, final Listener listener) {
        // While files hover over the component, this stub leaves its border as it is, unlike
        // FileDrop, which outlines a JComponent.
        DropTargetAdapter dropHandler = new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent dtde) {
                if(!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    List<?> files = (List<?>)dtde.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    listener.filesDropped(files.toArray(new File[files.size()]));
                    dtde.dropComplete(true);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    dtde.dropComplete(false);
                }
            }
        };
        register(component, dropHandler);
    }

    private static void register(Component component, DropTargetAdapter dropHandler) {
        new DropTarget(component, dropHandler);
        if(component instanceof Container) {
            for(Component child : ((Container)component).getComponents())
                register(child, dropHandler);
        }
    }
}
