package ru.calbeto.taxi.driver.app;

final class FileEntry
{
	public String title;
	public String path;

	public FileEntry(PhotoInspectionManager owner, int divider, String title, String path)
	{
		// Only title and path are kept; both fields are public and can be changed after
		// construction.
		this.title = title;
		this.path = path;
	}
}
