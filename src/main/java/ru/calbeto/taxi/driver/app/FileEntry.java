package ru.calbeto.taxi.driver.app;

final class FileEntry
{
	public String title;
	public String caption;

	public FileEntry(PhotoInspectionManager owner, int position, String title, String caption)
	{
		// Only title and caption are kept; both fields are public and can be changed after
		// construction.
		this.title = title;
		this.caption = caption;
	}
}
