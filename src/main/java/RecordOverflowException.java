// A read past the limit of the records.
public class RecordOverflowException extends ParserException
{
    public RecordOverflowException(String message)
    {
        super(message);
    }
}
