/*
 * Wraps any throwable in an unchecked exception, copying its message and keeping the original for
 * getInnerException.
 */
package com.lanvolin.util;

/**
 * Contains another exception.
 */
public class WrapperException extends RuntimeException
{
	public Throwable m_innerException;

	public WrapperException(Throwable inner)
	{
		super(inner.getMessage());
		m_innerException=inner;
	}

	public Throwable getInnerException()
	{
		return m_innerException;
	}
}
