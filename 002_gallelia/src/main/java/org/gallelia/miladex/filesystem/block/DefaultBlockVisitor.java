package org.gallelia.miladex.filesystem.block;

/**
 * A default visitor implementation that it just calls a defaultVisit method
 * when its accept method gets invoked that it's supposed to be overridden in a
 * sub class to give a default functionality in the case the whole visitor
 * methods at the same way. this class can also be the base class for a no op
 * visitor that performs an ignore  method do just ignore a particular node
 * type.
 *
 * @param <ReturnType> It's the parametric type expected as return value for
 * each visiting method signature.
 */
public class DefaultBlockVisitor<ReturnType> implements BlockVisitor<ReturnType>
{

	/**
	 * Default method implementation throwing an UnsupportedOperationException.
	 *
	 * @return ReturnType It should throw an {@link UnsupportedOperationException } as return value.
	 */
	protected ReturnType defaultVisit()
	{
		// Every visit method lands here. A subclass either overrides this for one shared
		// behaviour, or overrides single visit methods for the types it handles while the rest
		// throw.
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public ReturnType visit(FileIndexBlock fileBlock)
	{
		return defaultVisit();
	}

	@Override
	public ReturnType visit(DirectoryIndexBlock directoryBlock)
	{
		return defaultVisit();
	}
        
        
        @Override
	public ReturnType visit(DataBlock dataBlock)
	{
		return defaultVisit();
	}

	@Override
	public ReturnType visit(RawBlock rawBlock)
	{
		return defaultVisit();
	}
    
}
