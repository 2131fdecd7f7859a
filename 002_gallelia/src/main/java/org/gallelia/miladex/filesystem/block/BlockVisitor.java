package org.gallelia.miladex.filesystem.block;

/**
 * The visitor interface for the different type of block nodes. using the
 * visitor design pattern allow that any Visitor that implements this interface
 * to add extra functionality or modify the behavior of a Block using the
 * accept() method without really modifying the code and preserving the methods
 * signatures.
 *
 * @param <ReturnType> It's the parametric type expected as return value for
 * each visiting method signature.
 */
public interface BlockVisitor<ReturnType>
{

    /**
     * visit methods for FileIndexBlock nodes
     * @param fileBlock
     * @return
     */
    ReturnType visit(FileIndexBlock fileBlock);

    /**
     * visit methods for DirectoryIndexBlock nodes
     * @param directoryBlock
     * @return
     */
    ReturnType visit(DirectoryIndexBlock directoryBlock);
    
    /**
     * visit methods for DataBlock nodes
     * @param dataBlock
     * @return
     */
    ReturnType visit(DataBlock dataBlock);

    /**
     * visit methods for RawBlock nodes
     * @param rawBlock
     * @return
     */
    ReturnType visit(RawBlock rawBlock);
}
