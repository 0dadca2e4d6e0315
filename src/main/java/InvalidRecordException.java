// A position outside the record data.
public class InvalidRecordException extends ParserException
{
    public InvalidRecordException(String message)
    {
        super(message);
    }
}
