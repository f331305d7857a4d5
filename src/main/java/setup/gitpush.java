/*
 * Commits and force-pushes the local repository in Stbt-Project with JGit. pushtoRemote prints
 * untracked files, stages the tests folder and one image, prints pending changes, commits with a
 * fixed message, then pushes all branches and tags. Push errors are printed and swallowed, while
 * failures to open, stage or commit reach executeSuite.
 */
package setup;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;

public class gitpush {

	public static void pushtoRemote() throws IOException, NoFilepatternException, GitAPIException{

		
		// try-with-resources closes the repository even when a step throws.
		try (Git git = Git.open(new File("Stbt-Project"))) {
			for (String untracked : git.status().call().getUntracked()){
				System.out.println("Untracked Files are : "+untracked);
			}
			git.add().addFilepattern("tests").call();
			git.add().addFilepattern("tests/images/roku-tile-selection.png").call();
			for (String uncommittedChanges : git.status().call().getUncommittedChanges()){
				System.out.println("Un Committed Changes are ;"+uncommittedChanges);
			}
			git.commit().setMessage("Test Commit").call();
			
			System.out.println("Changes committed to Git Repository");
			
			try
			{
				PushCommand pushCommand = git.push();
				
				// Forced, so the remote branches are overwritten with the local history.
				pushCommand.setForce(true);
				
				// Pushes every local branch, not just the current one, along with all tags.
				pushCommand.setPushAll();
				pushCommand.setPushTags();
				pushCommand.call();
			}
			catch(Exception e)
			{
				System.out.println(e);
				System.out.println("Nothing to push");
			}
			
			System.out.println("Changes committed to Remote Git Server");
		}
	}
}
